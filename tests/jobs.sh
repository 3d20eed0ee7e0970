#!/bin/bash
# The jobs, run the way a user runs them: through ./streamline (Equinox), against the stand-ins in stubs/.
# Run after `mvn package`; prints one line per job and exits 1 if any failed.
cd "$(dirname "$0")/.."
root=$PWD
export PATH=$root/stubs/adb:$PATH
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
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
# E1: the analysed capture opens from the Data view into the analysis editor, with its tabs
xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/e1check.sh $root $W/cap.apc $W/e1tree.txt > /dev/null 2>&1
cp $W/e1tree.txt $W/out.txt 2>/dev/null
e1ok() { grep -q "page tab: Timeline" $1 && grep -q "page tab: Functions" $1 && ! grep -q "page tab: Error" $1; }
check "E1 open a capture: Timeline, Functions" e1ok $W/e1tree.txt
# C5: reports
run -report -timeline -format csv $W/cap.apc; check "C5 report timeline csv" has "Time (s)"
run -report -log -format csv $W/cap.apc; check "C5 report log" has "Message"
run -report -bookmarks -format tab $W/cap.apc; check "C5 report bookmarks" has "Bookmark"
run -report -callpath -format space $W/cap.apc; check "C5 report callpath" has "Self"
run -report -function -format csv $W/cap.apc; check "C5 report function" has "Function,Self,Total"
# C3: counter configuration from the target
run -generate-config tcp:127.0.0.1:$port -template $root/001_belbelio/src/main/resources/resources/templates/stock/Basic.st \
    -include-default -output $W/cfg.xml
check "C3 generate-config" grep -q "<configuration counter=" $W/cfg.xml
# C6: performance advisor, HTML, JSON and CSV, and the diff of two JSON reports
run -pa $W/cap.apc -d $W/pa -t html:a.html,json:a.json; check "C6 pa html json" test -s $W/pa/a.html -a -s $W/pa/a.json
run -pa $W/cap.apc -d $W/pa -t csv:a.csv; check "C6 pa csv" grep -q "Frame index" $W/pa/a.csv
(cd $W && zip -qr cap.zip cap.apc)
run -pa $W/cap.zip -d $W/pa -t json:b.json; check "C6 pa from a zip" test -s $W/pa/b.json
run -pa --diff-output=$W/pa/diff.json $W/pa/a.json $W/pa/b.json; check "C6 pa diff" test -s $W/pa/diff.json
# C9: bare-metal agent sources from a barman configuration
run -generate-bare-metal-agent -config $root/tests/data/barman.xml -output $W/agent
check "C9 generate-bare-metal-agent" test -s $W/agent/barman.c -a -s $W/agent/barman.h
# C11: perf/Convert main
mvn -q -o dependency:build-classpath -Dmdep.outputFile=$W/deps.txt > /dev/null 2>&1
mkdir -p $W/conv
"$JAVA_HOME/bin/java" -cp "target/classes:$(cat $W/deps.txt)" com.belbelio.streamline.perf.Convert -64 tests/data/perf.data $W/conv > $W/out.txt 2>&1
check "C11 perf Convert" test -f $W/conv/perf.data.apc/captured.xml
# C8: imports
run -import-perf $root/tests/data/perf.data -output $W/perfout
check "C8 import-perf" test -f $W/perfout/perf.data.apc/captured.xml
run -import-apc-zip $W/cap.zip -output $W/zipout; check "C8 import-apc-zip" has "Imported"

echo
[ $failed = 0 ] && echo "all jobs passed" || echo "some jobs failed"
exit $failed
