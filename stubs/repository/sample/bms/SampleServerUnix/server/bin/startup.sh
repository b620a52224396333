#!/bin/sh
echo "Sample Server 10.7 started"
