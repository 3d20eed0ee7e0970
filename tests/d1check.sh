#!/bin/bash
# D1, G1, D2: drives the Data view's menu on two captures (b.apc written after it is listed): Add Location
# (x), Rename (a.apc to r.apc), Copy To (k), Delete (the copy), Move To (x), Import perf.data... (into the
# first watched folder p, not made yet), then Open, Analyze Again and a double-click on b.apc; then
# the Target view: address and Apply, the targets found by UDP discovery (the gatord stand-in answers
# on the discovery port 30003), the adb devices, and the SSH dialog's connection test against a
# loopback sshd on <port>+1. Writes to <out>.*. Expect: <out>.copied "r.apc"; <out>.disk
# "Documents/Captures/b.apc p/perf.apc x/r.apc"; <out>.prefs the x folder and target_address
# 127.0.0.1:<port>; <out> "page tab: r.apc", "page tab: perf.apc" and "page tab: b.apc"; <out>.target
# "table cell: STANDIN0001" and "table cell: <ip>:<port> "; <out>.ssh "label: : connected".
#   xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/d1check.sh <root> <out> <port>
root=$1; out=$2; port=$3
/usr/libexec/at-spi-bus-launcher --launch-immediately & bus=$!
sleep 2
export HOME=$(mktemp -d); export STREAMLINE_VMARGS="-Duser.home=$HOME" STREAMLINE_WORKSPACE=$(mktemp -d) PATH=$root/stubs/adb:$PATH
caps=$HOME/Documents/Captures; mkdir -p $caps $HOME/k $HOME/x
cp -r $root/examples/standin.apc $caps/a.apc; mkdir $caps/b.apc
prefs=$STREAMLINE_WORKSPACE/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.belbelio.streamline.prefs
mkdir -p ${prefs%/*}; echo "com.belbelio.streamline.data_locations=$HOME/p:$caps" > $prefs
python3 $root/stubs/gatord/gatord.py --port $port --udp-port 30003 > $out.gatord 2>&1 & gatord=$!
S=$HOME/sshd; mkdir -p $S                                         # sshd as in tests/jobs.sh
ssh-keygen -q -t ed25519 -N '' -f $S/host; ssh-keygen -q -t ed25519 -N '' -f $S/id; cp $S/id.pub $S/auth
printf '%s\n' "ListenAddress 127.0.0.1" "HostKey $S/host" "AuthorizedKeysFile $S/auth" "PidFile $S/pid" \
    "StrictModes no" "UsePAM no" "PasswordAuthentication no" "Subsystem sftp internal-sftp" > $S/cfg
[ "$(id -u)" = 0 ] && mkdir -p /run/sshd
/usr/sbin/sshd -D -f $S/cfg -p $((port + 1)) -E $S/log & sshd=$!
cd $root; ./streamline > $out.log 2>&1 & pid=$!
tree() { /usr/bin/python3 $root/tests/atspi_tree.py > $1 2>/dev/null; }
until_tree() { for i in $(seq 1 60); do sleep 1; tree $1; grep -q "$2" $1 && break; done; }
retry() { for i in $(seq 1 40); do sleep 0.5; "$@" 2> /dev/null && break; done; }   # the answer of the try that works
# press <role> <name>; at <role> <name>: the widget's centre; row <n>|count: the Data view's n-th capture's
# centre, or their count; settext <window> <text>; fill <window> <text...>: its text fields in order
# ("-" skips one); location <path>: the file chooser's location field
ui() { /usr/bin/python3 - "$@" <<'EOF'
import sys, pyatspi
def find(node, test, depth=0, found=None):
    if depth > 40: return found
    try:
        if test(node):
            if found is None: return node
            found.append(node)
        for i in range(node.childCount):
            hit = find(node.getChildAtIndex(i), test, depth + 1, found)
            if hit is not None and found is None: return hit
    except Exception:
        pass
    return found
showing = lambda n: n.getState().contains(pyatspi.STATE_SHOWING)
named = lambda role, name: find(desk, lambda n: n.getRoleName() == role and n.name.strip() == name and showing(n))
centre = lambda n: print(*(lambda e: (e[0] + e[2] // 2, e[1] + e[3] // 2))(n.queryComponent().getExtents(0)))
texts = lambda view: find(view, lambda n: n.getRoleName() == "text", 0, [])
desk = pyatspi.Registry.getDesktop(0)
cmd, args = sys.argv[1], sys.argv[2:]
if cmd == "press": named(*args).queryAction().doAction(0)
elif cmd == "at": centre(named(*args))
elif cmd == "row":
    rows = find(named("panel", "Data"), lambda n: n.getRoleName() == "scroll pane").getChildAtIndex(0).getChildAtIndex(0)
    print(rows.childCount) if args[0] == "count" else centre(rows.getChildAtIndex(int(args[0])))
elif cmd == "location": texts(named("filler", "Location Layer"))[0].queryEditableText().setTextContents(args[0])
else:
    view = named("frame", args[0]) or named("panel", args[0])
    for node, text in zip(texts(view), args[1:]):
        if text != "-": node.queryEditableText().setTextContents(text)
EOF
}
menu() { xdotool mousemove $(retry ui row $1) click 1 click 3; retry ui press "menu item" "$2"; }   # a capture's context menu
choose() {                                                        # in the file chooser: Home, then the path typed in
    xdotool mousemove $(retry ui at label Home) click 1; sleep 0.5; xdotool key ctrl+l
    retry ui location "$1"; xdotool key Return
}
rows() { for i in $(seq 1 60); do sleep 0.5; [ "$(ui row count 2>/dev/null)" = $1 ] && break; done; }
until_tree $out "push button: No"; ui press "push button" No       # the "import the example captures?" question
xdotool mousemove $(ui at "page tab" Data) click 1; rows 2
cp -r $root/examples/standin.apc/. $caps/b.apc; sleep 3        # b.apc's files, after its row
menu 0 "Add Location..."; choose $HOME/x; retry grep -q "$HOME/x" $prefs
menu 0 "Rename..."; retry ui settext "Rename..." r; ui press "push button" OK; retry test -d $caps/r.apc; sleep 2
menu 1 "Copy To..."; choose $HOME/k; rows 3; ls $HOME/k > $out.copied
menu 2 "Delete"; retry ui press "push button" OK; rows 2
menu 1 "Move To..."; choose $HOME/x; retry test -d $HOME/x/r.apc
menu 0 "Import perf.data..."; choose $root/tests/data/perf.data; rows 3
menu 2 "Open"; until_tree $out "page tab: r.apc"
menu 1 "Analyze Again"; until_tree $out "page tab: perf.apc"
for try in 1 2 3; do                                              # again if the clicks were lost
    xdotool mousemove $(retry ui row 0) click --repeat 2 --delay 80 1; until_tree $out "page tab: b.apc" && break
done
(cd $HOME; ls -d Documents/Captures/*.apc k/*.apc p/*.apc x/*.apc 2>/dev/null | xargs) > $out.disk
ui settext Target "tcp:127.0.0.1:$port"; ui press "push button" Apply
until_tree $out.target "table cell: .*:$port "; cp $prefs $out.prefs
ui press "push button" "SSH target..."; retry ui press "radio button" "Private key"
ui fill "SSH Target" standin 127.0.0.1 $((port + 1)) $(id -un) $S/id; ui press "push button" "Test connection"
until_tree $out.ssh "label: : \(connected\|failed\)"; ui press "push button" Cancel
kill $pid $gatord $sshd; kill $bus
