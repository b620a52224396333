#!/bin/sh
echo "Sample Root Agent helper, user `id -un`"
