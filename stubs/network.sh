#!/bin/bash
# Stand-in for the network devices: starts one snmpsimd (Debian package snmpsim) per device file
# in stubs/, each on its own loopback address, port 161, community public; runs the command given
# to it; then stops those agents. Needs root to bind port 161; the agents drop to nobody.
# Usage: bash stubs/network.sh COMMAND [ARGS...]
here=$(cd "$(dirname "$0")" && pwd)
declare -A address=([sw1]=127.0.0.2 [sw2]=127.0.0.3 [mt1]=127.0.0.4 [mt2]=127.0.0.5)
work=$(mktemp -d)
chmod 755 "$work"
pids=()
stop() {
    kill "${pids[@]}" 2>/dev/null
    wait "${pids[@]}" 2>/dev/null
    rm -rf "$work"
}
trap stop EXIT
for device in "${!address[@]}"; do
    mkdir -p "$work/$device/data" "$work/$device/cache"
    cp "$here/$device.snmprec" "$work/$device/data/public.snmprec"
    chmod -R a+rwX "$work/$device"
    snmpsimd --data-dir="$work/$device/data" --cache-dir="$work/$device/cache" \
        --agent-udpv4-endpoint="${address[$device]}:161" \
        --process-user=nobody --process-group=nogroup > "$work/$device.log" 2>&1 &
    pids+=($!)
done
# Wait until every agent listens.
for device in "${!address[@]}"; do
    for try in $(seq 100); do
        ss -Hlun "src ${address[$device]}:161" | grep -q . && break
        sleep 0.1
    done
done
"$@"
