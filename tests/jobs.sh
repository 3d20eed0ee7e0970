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
    if "$@"; then echo "ok   $job"; else echo "FAIL $job"; failed=1; grep -v -e Atk-CRITICAL -e '^ *$' $W/out.txt | sed -n 1,40p | sed 's/^/     /'; fi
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
# C7: -list-devices -wait N also lists the daemons that answer UDP discovery meanwhile (the program's fixed port 30003)
python3 stubs/gatord/gatord.py --port $((port + 8)) --udp-port 30003 > /dev/null 2>&1 & g3=$!
sleep 1; run -list-devices -wait 3; kill $g3
check "C7 list-devices -wait: targets found on the network" has ":$((port + 8))"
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
cp $W/e1tree.txt.log $W/out.txt 2>/dev/null
e2ok() { grep -q "page tab list: Functions" $W/e1tree.txt.e2 && ! grep -q ClassCastException $W/e1tree.txt.log; }
check "E2 L in the Timeline, then Functions" e2ok
check "E2 Timeline detail area: Processes lists threads; heat map rows after Processes, with a filter" \
    test "$(grep -c '^[1-9]' $W/e1tree.txt.heat)" = 3
# D3: capture from the Target view with the live view; stop (analysed, opened), then discard
xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/d3check.sh $root $port $W/d3 > /dev/null 2>&1
cp $W/d3.log $W/out.txt 2>/dev/null
d3ok() { grep -q "table cell: [0-9.]* B$" $W/d3.live1 && grep -q "page tab: Capture_C01.apc" $W/d3 && grep -q "page tab: Functions" $W/d3 \
    && test -s $W/d3.stopped && test "$(cat $W/d3.kept)" = Capture_C01.apc; }
check "D3 capture with live view, stop, discard" d3ok
# D4, D5, D7: the counter configuration, capture options and preferences dialogs (their own gatord stand-in)
xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/dialogscheck.sh $root $((port + 6)) $W/dlg > /dev/null 2>&1
cp $W/dlg.log $W/out.txt 2>/dev/null
d4ok() { grep -q "Stub: Cycles: Processor cycles" $W/dlg.events && grep -q 'counter="stub_cnt0"' $W/dlg.exported \
    && grep -q 'counter="Linux_cpu_user"' $W/dlg.defaults && ! grep -q stub_cnt0 $W/dlg.defaults && grep -q 'counter="stub_cnt0"' $W/dlg.target; }
check "D4 counters: the target's events, one more, export, defaults, import, given to the target" d4ok
d5ok() { grep 'session=' $W/dlg.prefs5 | grep 'duration\\="7"' | grep 'sample_rate\\="low"' | grep 'resolution_mode\\="high"' \
    | grep -q 'filter_call_stacks\\="false"' && grep -q "default_images=$root/examples/standin.apc/images/standin_app" $W/dlg.prefs5; }
check "D5 capture options: capture, analysis and image settings saved" d5ok
d7ok() { grep -q "adb_path=$root/stubs/adb/adb" $W/dlg.prefs7 && grep -q "retrieve_images=false" $W/dlg.prefs7; }
check "D7 preference page: adb program, image fetching saved" d7ok
# D1, G1, D2: the Data view's menu (Add Location, Rename, Copy To, Delete, Move To, Import perf.data..., Open, Analyze
# Again) on two captures, then the Target view: address and Apply, UDP discovery, adb devices, the SSH connection test
xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/d1check.sh $root $W/d1 $((port + 6)) > /dev/null 2>&1
cat $W/d1.copied $W/d1.disk $W/d1.log > $W/out.txt 2>/dev/null
d1ok() { test "$(cat $W/d1.copied)" = r.apc && test "$(cat $W/d1.disk)" = "Documents/Captures/b.apc p/perf.apc x/r.apc" \
    && grep -q '/x\\:' $W/d1.prefs && grep -q "page tab: r.apc" $W/d1 && grep -q "page tab: b.apc" $W/d1; }
check "D1 Data view: add location, rename, copy, delete, move, open (a double-click too)" d1ok
check "G1 Data view: import perf.data (into a folder not made yet), analyse" grep -q "page tab: perf.apc" $W/d1
check "E9 the full-edition teaser in community edition" grep -q "page tab: Full Edition" $W/d1
d2ok() { grep -q 'target_address\\="127.0.0.1\\:'$((port + 6))'"' $W/d1.prefs && grep -q "table cell: STANDIN0001" $W/d1.target; }
check "D2 Target view: address applied, adb devices" d2ok
check "D2 Target view: targets found by UDP discovery" grep -q "table cell: .*:$((port + 6)) " $W/d1.target
check "D2 SSH dialog: connection test" grep -q "label: : connected" $W/d1.ssh
# G2-G4: the import wizards of File > Import...: ASTF and ITM trace dump captures, the bare-metal agent, the examples
xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/wizardscheck.sh $root $W/wiz > /dev/null 2>&1
cp $W/wiz.log $W/out.txt 2>/dev/null
g2astf() { grep -qx astf.apc/astf/000_trace.astf $W/wiz.astf && grep -qx astf.apc/astf-trace.xml $W/wiz.astf \
    && test "$(grep -c 'table cell: .*\.astf$' $W/wiz.rows)" = 2; }
check "G2 ASTF import wizard" g2astf
g2itm() { grep -qx ./agent.itm.apc/captured.xml $W/wiz.itm && grep -qx ./agent.itm.apc/0000000000 $W/wiz.itm; }
check "G2 trace dump import wizard (ITM)" g2itm
g3ok() { grep -qx barman.c $W/wiz.agent && grep -qx barman.h $W/wiz.agent \
    && grep -q 'cpuid="0x41d03" cycle-counter="true"' $W/wiz.cfg; }
check "G3 bare-metal agent wizard: configuration and sources" g3ok
g4ok() { grep -q "table cell: standin.apc" $W/wiz.examples && grep -qx ./standin.apc/images/standin_app $W/wiz.examples.disk \
    && grep -q "page tab: standin.apc" $W/wiz.data && grep -q "page tab: Functions" $W/wiz.data && test "$(grep -c '^    [a-z]' $W/wiz)" = 1; }
check "G4 examples wizard at the first start: the example copied to ~/Streamline, listed in the Data view, opened" g4ok
# C5: reports
run -report -timeline -format csv $W/cap.apc; check "C5 report timeline csv" has "Time (s)"
run -report -log -format csv $W/cap.apc; check "C5/E8 report log: the stand-in's annotations" has ",Loading level 1,,Status,stand-in-app: stand-in-app"
run -report -bookmarks -format tab $W/cap.apc; check "C5/E2 report bookmarks: the stand-in's marker" has "Level loaded"
check "E9 no warnings, no Warnings page" test ! -e $W/cap.apc/report/warnings.html
# E9: an annotation with an unknown code gives the analysis a warning, which its Warnings page shows
mkdir $W/warn.apc && cp $W/cap.apc/*.xml $W/cap.apc/0000000000 $W/warn.apc/
python3 -c "import sys, struct; sys.path.insert(0, 'stubs/gatord'); import gatord; f = gatord.annotation(100, 10**9, b'\x1c\x09')
open(sys.argv[1], 'ab').write(struct.pack('<I', len(f)) + f)" $W/warn.apc/0000000000
run -analyze $W/warn.apc; check "E9 warnings page" grep -q "Unknown annotation code 9" $W/warn.apc/report/warnings.html
run -report -warnings $W/warn.apc; check "C5 report warnings" has "Unknown annotation code 9"
run -report -callpath -format space $W/cap.apc; check "C5 report callpath" has "Self"
run -report -function -format csv $W/cap.apc; check "C5 report function" has "Function,Self,Total"
check "E4 function self/total" has '^\[unknown\],[1-9]'
# C3: counter configuration from the target
run -generate-config tcp:127.0.0.1:$port -template $root/src/main/resources/resources/templates/stock/Basic.st \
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
c9ok() { test -s $W/agent/barman.h && gcc -fsyntax-only -I$W/agent $W/agent/barman.c $W/agent/barman-custom-counters.c; }
check "C9 generate-bare-metal-agent: the sources compile" c9ok
# C2 over SSH, D6: an unprivileged sshd on loopback (its own host key, config and port, run as this
# user), then a capture that deploys the gatord stand-in through it (SFTP upload, start, stop, removal),
# and image retrieval over SFTP and adb pull. Needs Debian's openssh-server.
sshport=$((port + 2)) gport=$((port + 3)) iport=$((port + 4))
S=$W/sshd; mkdir -p $S
ssh-keygen -q -t ed25519 -N '' -f $S/host; ssh-keygen -q -t ed25519 -N '' -f $S/id; cp $S/id.pub $S/auth
printf '%s\n' "ListenAddress 127.0.0.1" "HostKey $S/host" "AuthorizedKeysFile $S/auth" "PidFile $S/pid" \
    "StrictModes no" "UsePAM no" "PasswordAuthentication no" "Subsystem sftp internal-sftp" > $S/cfg
[ "$(id -u)" = 0 ] && mkdir -p /run/sshd      # only sshd run by root wants its privilege separation folder
/usr/sbin/sshd -D -f $S/cfg -p $sshport -E $S/log & sshd=$!
cp examples/standin.apc/images/standin_app $W/app   # the process image the gatord stand-in names and samples
python3 stubs/gatord/gatord.py --port $iport --udp-port $((port + 5)) --image $W/app > $W/gatord2.log 2>&1 &
gatord2=$!
trap 'kill $gatord $sshd $gatord2 2>/dev/null; adb forward --remove-all 2>/dev/null' EXIT
sleep 1
ssh_args="-deploy-gatord -username $(id -un) -identity-file $S/id -ssh-port $sshport"
STREAMLINE_GATORD_LINUX_X86_64=$root/stubs/gatord/gatord.py STREAMLINE_GATORD_LINUX_ARM64=$root/stubs/gatord/gatord.py \
    run -capture $W/session.xml -duration 2 -output $W/ssh.apc -target-address tcp:127.0.0.1:$gport $ssh_args \
    -gatord-deploy-dest $W/gatord -app "sleep 60"
check "C2 capture over SSH (gatord deployed and removed)" test -f $W/ssh.apc/captured.xml -a -s $W/ssh.apc/0000000000 -a ! -e $W/gatord
run -capture $W/session.xml -duration 2 -output $W/sshimg.apc -target-address tcp:127.0.0.1:$iport $ssh_args -retrieve-image app
check "D6 image over SFTP" cmp -s $W/app $W/sshimg.apc/images/app
mkdir -p $W/device$W && cp $W/app $W/device$W/app
STUB_ADB_DEVICE_DIR=$W/device STUB_GATORD_PORT=$iport \
    run -capture $W/session.xml -duration 2 -output $W/adbimg.apc -target-address adb:STANDIN0001 -retrieve-image app
check "D6 image over adb pull" cmp -s $W/app $W/adbimg.apc/images/app
# E3, E4 with the image's symbols: the analysis resolves the samples to its functions and writes the profile files
run -analyze $W/adbimg.apc; check "C4 analyze with an image: profile files" test -s $W/adbimg.apc/profile/functions.xml -a -s $W/adbimg.apc/profile/callpaths.bin
run -report -function -format csv $W/adbimg.apc; check "E4 functions of the image, self/total" has '^collatz,[1-9][0-9]*,[1-9]'
run -report -callpath -format csv $W/adbimg.apc; check "E3 call path main > collatz" has '^"      collatz",[1-9]'
run -capture $W/session.xml -duration 2 -output $W/refused.apc $ssh_args -ssh-port 1
check "C2 SSH refused: an error, no hang" has "Connection refused"
# C11: perf/Convert main
mvn -q -o dependency:build-classpath -Dmdep.outputFile=$W/deps.txt > /dev/null 2>&1
mkdir -p $W/conv
"$JAVA_HOME/bin/java" -cp "target/classes:$(cat $W/deps.txt)" com.belbelio.streamline.perf.Convert -64 tests/data/perf.data $W/conv > $W/out.txt 2>&1
check "C11 perf Convert" test -f $W/conv/perf.data.apc/captured.xml
# C8: imports
run -import-perf $root/tests/data/perf.data -output $W/perfout
check "C8 import-perf" test -f $W/perfout/perf.data.apc/captured.xml
run -analyze $W/perfout/perf.data.apc; check "C4 analyze a perf import" test -f $W/perfout/perf.data.apc/report/state.xml
run -import-apc-zip $W/cap.zip -output $W/zipout; check "C8 import-apc-zip" has "Imported"
# C8: raw data of the bare-metal agent: the agent of tests/barman/barman.xml, run by tests/barman/barman_dump.c on a simulated target
run -generate-bare-metal-agent -config $root/tests/barman/barman.xml -output $W/bagent
gcc -I$W/bagent -o $W/barman_dump tests/barman/barman_dump.c $W/bagent/barman.c $W/bagent/barman-custom-counters.c && $W/barman_dump $W/board.raw
run -import-barman-raw $W/board.raw -barman-xml $root/tests/barman/barman.xml -agent-image $W/barman_dump -o $W/barmanout
check "C8 import-barman-raw" test -f $W/barmanout/board.raw.apc/captured.xml -a -s $W/barmanout/board.raw.apc/0000000000
run -analyze $W/barmanout/board.raw.apc; check "C8 barman analyze" test -f $W/barmanout/board.raw.apc/report/state.xml
run -report -timeline -format csv $W/barmanout/board.raw.apc; check "C8 barman report timeline" has "Queue:Depth"
run -import-barman-raw $root/tests/barman/barman.xml -o $W/barmanout; check "C8 import-barman-raw refuses other data" test $? -ne 0
# C8: STM and ITM trace dumps (tests/trace_dump.py wraps an agent raw stream into STPv2 or ITM packets)
python3 tests/trace_dump.py stm $W/agent.stm --xml $W/stm.xml
run -import-stm $W/agent.stm -barman-xml $W/stm.xml -output $W/stmout
check "C8 import-stm" test -f $W/stmout/agent.stm.apc/captured.xml
python3 tests/trace_dump.py itm $W/agent.itm --xml $W/itm.xml
python3 tests/trace_dump.py itm $W/sync.itm --assume-sync
run -import-itm $W/agent.itm -barman-xml $W/itm.xml -output $W/itmout
check "C8 import-itm" test -f $W/itmout/agent.itm.apc/captured.xml
run -import-itm $W/sync.itm -barman-xml $W/itm.xml -assume-sync -output $W/itmout
check "C8 import-itm -assume-sync" test -f $W/itmout/sync.itm.apc/captured.xml
python3 tests/trace_dump.py dwt $W/pc.itm --xml $W/dwt.xml
run -import-itm $W/pc.itm -barman-xml $W/dwt.xml -output $W/pcout
run -analyze $W/pcout/pc.itm.apc
check "C8 import-itm DWT PC samples, analysed" grep -q 'stop_time="[1-9]' $W/pcout/pc.itm.apc/db/state.xml

echo
[ $failed = 0 ] && echo "all jobs passed" || echo "some jobs failed"
exit $failed
