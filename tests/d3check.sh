#!/bin/bash
# D3: from the Target view, captures from the gatord stand-in with the live view, stops the capture (it
# is then analysed and opens in the analysis editor), then captures again and discards it. Writes the
# accessible trees and the capture folders to <out>.*. Run inside Xvfb and a D-Bus session, with the
# gatord stand-in listening on <port>. Expect: <out>.live1 holds a "table cell: <number> B" (the live
# Memory value), <out> a "page tab: Capture_C01.apc" with "page tab: Functions", <out>.stopped the
# capture's report/state.xml, and <out>.kept only Capture_C01.apc.
#   xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/d3check.sh <root> <port> <out>
root=$1; port=$2; out=$3
/usr/libexec/at-spi-bus-launcher --launch-immediately & bus=$!
sleep 2
export HOME=$(mktemp -d); export STREAMLINE_VMARGS="-Duser.home=$HOME" STREAMLINE_WORKSPACE=$(mktemp -d) PATH=$root/stubs/adb:$PATH
caps=$HOME/Documents/Captures; mkdir -p $caps
cd $root; ./streamline > $out.log 2>&1 & pid=$!
tree() { /usr/bin/python3 $root/tests/atspi_tree.py > $1 2>/dev/null; }
# press <role> <name>: does the first action of the showing widget; settext <text>: sets the Target view's address field
ui() { /usr/bin/python3 - "$@" <<'EOF'
import sys, pyatspi
def find(node, test, depth=0):
    if depth > 40: return None
    try:
        if test(node): return node
        for i in range(node.childCount):
            found = find(node.getChildAtIndex(i), test, depth + 1)
            if found: return found
    except Exception:
        pass
    return None
showing = lambda n: n.getState().contains(pyatspi.STATE_SHOWING)
desk = pyatspi.Registry.getDesktop(0)
if sys.argv[1] == "press":
    node = find(desk, lambda n: n.getRoleName() == sys.argv[2] and n.name == sys.argv[3] and showing(n))
    node.queryAction().doAction(0)
else:
    view = find(desk, lambda n: n.getRoleName() == "panel" and n.name == "Target")
    find(view, lambda n: n.getRoleName() == "text").queryEditableText().setTextContents(sys.argv[2])
EOF
}
for i in $(seq 1 30); do sleep 2; tree $out; grep -q "push button: Start capture" $out && break; done
sleep 2; xdotool key Escape; sleep 1                              # the "import the example captures?" question
ui settext "tcp:127.0.0.1:$port"; ui press "push button" Apply    # the target address, kept in the session
capture() {                                                       # Start capture, then Save in the save dialog (the offered name)
    ui press "push button" "Start capture"
    for i in $(seq 1 10); do sleep 1; ui press "push button" Save 2>/dev/null && break; done
    for i in $(seq 1 15); do sleep 1; tree $1; grep -q "table cell: [0-9.]* B$" $1 && break; done
    sleep 2; tree $1                                              # the live view: each chart's latest value
}
capture $out.live1
ui press "push button" Stop
for i in $(seq 1 30); do sleep 2; tree $out; grep -q "page tab: Functions" $out && break; done
ls -d $caps/*.apc/report/state.xml > $out.stopped                 # the kept capture, analysed
capture $out.live2
ui press "push button" Discard
sleep 8; tree $out.discarded; ls $caps > $out.kept               # the discarded capture's folder is gone
kill $pid; kill $bus
