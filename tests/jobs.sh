#!/bin/bash
# The jobs, run the way a user runs them: through ./streamline (Equinox), against the stand-ins in stubs/.
# Run after `mvn package`; prints one line per job and exits 1 if any failed.
cd "$(dirname "$0")/.."
root=$PWD
export PATH=$root/stubs/adb:$PATH
export STREAMLINE_WORKSPACE=$(mktemp -d) HOME=${STREAMLINE_HOME:-$(mktemp -d)}
W=$(mktemp -d)
port=$((20000 + RANDOM % 20000))
python3 stubs/gatord/gatord.py --port $port --udp-port $((port + 1)) > $W/gatord.log 2>&1 &
gatord=$!
trap 'kill $gatord 2>/dev/null' EXIT
failed=0

run() { timeout -s KILL 180 ./streamline "$@" < /dev/null > $W/out.txt 2>&1; }
check() {   # check <job> <condition...>
    local job=$1; shift
    if "$@"; then echo "ok   $job"; else echo "FAIL $job"; failed=1; sed -n 1,40p $W/out.txt | sed 's/^/     /'; fi
}
has() { grep -q -- "$1" $W/out.txt; }

cat > $W/session.xml <<XML
<?xml version="1.0" encoding="UTF-8"?>
<session version="1" target_address="tcp:127.0.0.1:$port" call_stack_unwinding="yes" parse_debug_info="yes" high_resolution="no" buffer_mode="streaming" sample_rate="normal" duration="0"/>
XML

# S1: the GUI starts in Equinox under Xvfb and opens its workbench window
xvfb-run -a -s "-screen 0 1280x1024x24" bash -c '
    ./streamline > '$W'/out.txt 2>&1 & pid=$!
    for i in $(seq 1 60); do
        sleep 2
        xwininfo -root -tree 2>/dev/null | grep -E "\"Performance Analyzer.*[0-9]{3,}x[0-9]{3,}" > '$W'/win.txt && break
    done
    kill $pid' 2>/dev/null
check "S1 GUI workbench window" test -s $W/win.txt

# S2, C1: the command line, help and version
run -help; check "C1 help" has "Usage"
run -version; check "C1 version" has "version"
run -bogus-mode; check "S2 unknown mode refused" test $? -ne 0
# C10
run -disable_analytics; check "C10 disable_analytics" has "disabled"
# C7: adb stand-in
run -list-devices; check "C7 list-devices" has "AVAILABLE"
run -list-packages; check "C7 list-packages" has "com.example"
# C2: capture from the gatord stand-in
run -capture $W/session.xml -duration 2 -output $W/cap.apc
check "C2 capture" test -f $W/cap.apc/captured.xml -a -s $W/cap.apc/0000000000
# C4: analysis
run -analyze $W/cap.apc; check "C4 analyze" test -f $W/cap.apc/report/state.xml
# C5: reports
run -report -timeline -format csv $W/cap.apc; check "C5 report timeline csv" has "Time (s)"
run -report -log -format csv $W/cap.apc; check "C5 report log" has "Message"
run -report -bookmarks -format tab $W/cap.apc; check "C5 report bookmarks" has "Bookmark"
run -report -callpath -format space $W/cap.apc; check "C5 report callpath" has "Self"
# C8: imports
run -import-perf $root/tests/data/perf.data -output $W/perfout
check "C8 import-perf" test -f $W/perfout/perf.data.apc/captured.xml
(cd $W && python3 -c "
import zipfile
z = zipfile.ZipFile('cap.zip', 'w')
for n in ['captured.xml', 'counters.xml', 'session.xml', '0000000000']: z.write('cap.apc/' + n)
z.close()")
run -import-apc-zip $W/cap.zip -output $W/zipout; check "C8 import-apc-zip" has "Imported"

echo
[ $failed = 0 ] && echo "all jobs passed" || echo "some jobs failed"
exit $failed
