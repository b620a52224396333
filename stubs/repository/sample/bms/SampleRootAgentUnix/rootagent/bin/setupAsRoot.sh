#!/bin/sh
# Run as root after the install: the helper becomes owned by root and set-user-ID.
DIR=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$DIR/logs"
chown root "$DIR/bin/rootHelper.sh" && chmod 4755 "$DIR/bin/rootHelper.sh" || exit 1
echo "post-install script, user `id -un`" >> "$DIR/logs/root.log"
