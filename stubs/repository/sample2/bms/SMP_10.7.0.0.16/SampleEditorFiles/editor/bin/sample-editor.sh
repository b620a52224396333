#!/bin/sh
echo "Sample Editor 10.7 (build 15, SP1)"
