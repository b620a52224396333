#!/bin/sh
# Sample Daemon: start | stop | status
DIR=$(cd "$(dirname "$0")/.." && pwd)
LOGS="$DIR/logs"
PIDFILE="$LOGS/daemon.pid"
mkdir -p "$LOGS"
case "$1" in
start)
	if [ -f "$PIDFILE" ] && kill -0 `cat "$PIDFILE"` 2>/dev/null; then
		echo "Sample Daemon is already running"
		exit 0
	fi
	# runs while its pid file is there
	nohup /bin/sh -c 'echo $$ > "$1"; while [ -f "$1" ]; do sleep 1; done' sampleDaemon "$PIDFILE" </dev/null >/dev/null 2>&1 &
	i=0
	while [ ! -s "$PIDFILE" ] && [ $i -lt 50 ]; do sleep 0.1; i=`expr $i + 1`; done
	echo "start `cat "$PIDFILE"`" >> "$LOGS/events.log"
	echo "Sample Daemon started"
	;;
stop)
	if [ -f "$PIDFILE" ]; then
		PID=`cat "$PIDFILE"`
		rm -f "$PIDFILE"
		kill "$PID" 2>/dev/null
		echo "stop $PID" >> "$LOGS/events.log"
		echo "Sample Daemon stopped"
	else
		echo "stop -" >> "$LOGS/events.log"
		echo "Sample Daemon is not running"
	fi
	;;
status)
	[ -f "$PIDFILE" ] && kill -0 `cat "$PIDFILE"` 2>/dev/null && echo running && exit 0
	echo stopped
	exit 3
	;;
*)
	echo "usage: $0 start|stop|status"
	exit 2
	;;
esac
