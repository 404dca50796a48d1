#!/usr/bin/env bash
# Stand-in for the capture agent's pcapScript.sh (the agent is not available here).
# Zips a capture session's pcap files, or removes that zip, as MonitorManager.createAgentPcapzip asks:
#   pcapScript.sh <name> localAgent|remoteAgent <pcapDir/> create|delete <allfiles> <yyyy-MM-dd> <HH:mm:ss> [<baseName>]
# The session's files are <pcapDir>/<baseName>*.pcap written since the session was created; create
# zips all of them (allfiles=true) or the latest one into <name>.zip. A remote agent leaves the zip in
# pcapDir (MonitorManager downloads it from there); a local agent puts it straight into the download
# directory MonitorManager checks (/opt/sdn/virgo/work/nv/).
set -u

name=${1:?name}; where=${2:?localAgent|remoteAgent}; dir=${3:?pcapDir}; action=${4:?create|delete}
allfiles=${5:-false}; created="${6:-} ${7:-}"; base=${8:-}

case "$where" in
    localAgent) zipdir=/opt/sdn/virgo/work/nv/ ;;
    remoteAgent) zipdir=$dir ;;
    *) echo "unknown agent kind: $where" >&2; exit 2 ;;
esac
zip="${zipdir%/}/$name.zip"

case "$action" in
    delete)
        rm -f "$zip"
        ;;
    create)
        [ -n "$base" ] || { echo "no pcap base name given" >&2; exit 2; }
        newer=()
        [ -n "${created// }" ] && newer=(-newermt "$created")
        mapfile -t files < <(find "${dir%/}" -maxdepth 1 -type f -name "$base*.pcap" "${newer[@]}" -printf '%T@ %p\n' \
            | sort -n | cut -d' ' -f2-)
        [ ${#files[@]} -gt 0 ] || { echo "no pcap files for $base in $dir" >&2; exit 1; }
        [ "$allfiles" = "true" ] || files=("${files[-1]}")
        mkdir -p "$zipdir" && rm -f "$zip"
        if command -v zip >/dev/null 2>&1; then
            zip -q -j "$zip" "${files[@]}"
        else
            python3 -m zipfile -c "$zip" "${files[@]}"
        fi
        ;;
    *) echo "unknown action: $action" >&2; exit 2 ;;
esac
