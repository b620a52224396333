#!/bin/sh
# Run as root before the uninstall: the helper loses its set-user-ID bit.
DIR=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$DIR/logs"
chmod 0755 "$DIR/bin/rootHelper.sh"
echo "pre-uninstall script, user `id -un`" >> "$DIR/logs/root.log"
