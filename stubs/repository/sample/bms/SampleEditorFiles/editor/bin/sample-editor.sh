#!/bin/sh
echo "Sample Editor 10.7"
