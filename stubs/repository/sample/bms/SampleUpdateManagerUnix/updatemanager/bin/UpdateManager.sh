#!/bin/sh
# Sample Update Manager: says that it runs and notes the launch in logs/launched.txt.
DIR=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$DIR/logs"
echo "launched `date +%s`" >> "$DIR/logs/launched.txt"
echo "Sample Update Manager 10.7: no updates available."
