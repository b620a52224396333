#!/bin/sh
#
# Prints the fully qualified host name of this machine on standard output.
#
# Run by ServerSideUtils.getUNIXHostName (as "/bin/sh hostname.sh") when Java
# could not find a host name that contains a domain. Only the host name is
# printed; the exit code is 0 when a fully qualified name was found and 1
# otherwise (the installer then falls back to the short name).
#

PATH=/bin:/usr/bin:/usr/sbin:/sbin:/usr/ucb:$PATH
export PATH

# prints the first argument and exits if it is a name with a domain part
print_if_qualified() {
    case "$1" in
        *.*)
            case "$1" in
                localhost.*|*.localdomain|*.) ;;
                *) echo "$1"; exit 0 ;;
            esac
            ;;
    esac
}

# short host name ("hostname" without arguments only prints it on all systems)
host=`hostname 2>/dev/null`
if [ -z "$host" ]; then
    host=`uname -n 2>/dev/null`
fi
if [ -z "$host" ]; then
    exit 1
fi
print_if_qualified "$host"

# "hostname -f" is safe only where -f means "fully qualified"; on some
# systems (Solaris, HP-UX, AIX) root would set the host name to "-f" instead.
case `uname -s 2>/dev/null` in
    Linux|Darwin|FreeBSD|NetBSD|OpenBSD)
        print_if_qualified "`hostname -f 2>/dev/null`"
        ;;
esac

# canonical name from the hosts database (files, DNS, NIS ...)
if command -v getent >/dev/null 2>&1; then
    for name in `getent hosts "$host" 2>/dev/null | sed -n 1p`; do
        case "$name" in
            "$host".*) print_if_qualified "$name" ;;
        esac
    done
fi

# host name plus the domain of the resolver configuration
domain=
if [ -r /etc/resolv.conf ]; then
    domain=`sed -n 's/^[ 	]*domain[ 	][ 	]*\([^ 	]*\).*$/\1/p' /etc/resolv.conf | sed -n 1p`
    if [ -z "$domain" ]; then
        domain=`sed -n 's/^[ 	]*search[ 	][ 	]*\([^ 	]*\).*$/\1/p' /etc/resolv.conf | sed -n 1p`
    fi
fi
if [ -n "$domain" ]; then
    print_if_qualified "$host.$domain"
fi

exit 1
