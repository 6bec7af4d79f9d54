#!/bin/sh
# Stand-in for the MNemo survey device (the real device can't be had here).
# It opens a pseudo-terminal with socat and plays the device on it: it waits for the start
# command (v1: 'C' then 5 date bytes; v2: "getdata\n"), answers with the raw memory image
# (v2 adds its "MN2Over" trailer) and then stays silent until it is stopped.
#
# Usage: mnemo-device.sh PORT IMAGE [v1|v2]
#   PORT   path of the symlink to create for the serial port (open it with jSerialComm)
#   IMAGE  file holding the raw bytes of the device memory
# Stop it by ending its process (the socat process; it ends the answering side with it).
if [ "$1" = "--answer" ]; then
    # run by socat with the device end of the pseudo-terminal on stdin/stdout
    if [ "$3" = v2 ]; then
        IFS= read -r command
        [ "$command" = getdata ] || exit 1
        cat "$2"
        printf MN2Over
    else
        [ "$(head -c 1)" = C ] || exit 1
        head -c 5 >/dev/null
        cat "$2"
    fi
    exec cat >/dev/null
fi
exec socat pty,raw,echo=0,link="$1" EXEC:"sh $0 --answer $2 ${3:-v1}"
