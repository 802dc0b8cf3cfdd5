#!/usr/bin/env bash
# Starts the stand-ins of the card and its reader (see README): the SoftHSM2 token
# (setup-token.sh), pcscd with the vsmartcard-vpcd driver, and the virtual card (VirtualCard.java)
# in its first reader. Logs go to /tmp/msc-standins. Run as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
logs=/tmp/msc-standins
mkdir -p $logs
"$here/setup-token.sh"

# UbuntuSysModule points javax.smartcardio at the i386 path on anything but amd64
if [ "$(uname -m)" != x86_64 ]; then
    mkdir -p /lib/i386-linux-gnu
    ln -sf "$(ls /lib/*-linux-gnu/libpcsclite.so.1 | head -n 1)" /lib/i386-linux-gnu/libpcsclite.so.1
fi

if ! pgrep -x pcscd >/dev/null; then
    pcscd -f >$logs/pcscd.log 2>&1 &
    for i in $(seq 50); do (exec 3<>/dev/tcp/localhost/35963) 2>/dev/null && break; sleep 0.2; done
fi
if ! pgrep -f VirtualCard.java >/dev/null; then
    nohup java "$here/VirtualCard.java" localhost 35963 >$logs/card.log 2>&1 &
fi
for i in $(seq 100); do grep -q connected $logs/card.log 2>/dev/null && break; sleep 0.2; done
grep -q connected $logs/card.log || { echo "start-standins: the virtual card did not connect"; exit 1; }
sleep 1
echo "start-standins: pcscd and the virtual card are running"
