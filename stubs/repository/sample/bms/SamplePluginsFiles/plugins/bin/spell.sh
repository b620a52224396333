#!/bin/sh
echo "Sample spell checker 10.7"
