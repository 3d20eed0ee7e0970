#!/bin/bash
# D4, D5, D7: the counter configuration, capture options and preferences dialogs, driven through the
# accessible tree. Starts the gatord stand-in on <port> (discovery on <port>+1) and the program once.
# D4 (Counters...): the target's events and configuration; "Stub: Cycles" is collected too (<out>.events:
# the dialog's texts, with the event's description from the target), the configuration is exported to
# <out>.exported, the defaults loaded and exported to <out>.defaults, <out>.exported imported back and
# given to the target (OK); <out>.target is then the configuration the stand-in holds.
# D5 (Capture options...): duration 7 s and sample rate Low (Capture), resolution High and unfiltered call
# stacks (Analysis), the stand-in's image added (Program Images); OK; <out>.prefs5: the saved preferences.
# D7 (Window > Preferences..., the program's page): the adb program and image fetching off; Apply, Apply
# and Close; <out>.prefs7: the saved preferences.
#   xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/dialogscheck.sh <root> <port> <out>
root=$1; port=$2; out=$3
/usr/libexec/at-spi-bus-launcher --launch-immediately & bus=$!
python3 $root/stubs/gatord/gatord.py --port $port --udp-port $((port + 1)) > $out.gatord 2>&1 & gatord=$!
sleep 2
export HOME=$(mktemp -d); export STREAMLINE_VMARGS="-Duser.home=$HOME" STREAMLINE_WORKSPACE=$(mktemp -d) PATH=$root/stubs/adb:$PATH
prefs=$STREAMLINE_WORKSPACE/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.belbelio.streamline.prefs
cd $root; ./streamline > $out.log 2>&1 & pid=$!
# ui <op> <role> <name|*> ...: finds the showing node (menu items: any) of that role and name, latest window
# first. press: its first action; has: whether it is there; settext <text> / setvalue <n>: the first showing
# text / spin button from it on; click <dx> <dy>: below that text; get: the window's texts; select: selects
# it in its container (ui select <container role> <role> <name>)
ui() { /usr/bin/python3 - "$@" <<'EOF'
import sys, subprocess, pyatspi
def nodes(node, depth=0):
    yield node
    for i in range(node.childCount if depth < 40 else 0):
        yield from nodes(node.getChildAtIndex(i), depth + 1)
def first(window, start, role):
    seen = False
    for n in nodes(window):
        seen = seen or n == start
        if seen and n.getRoleName() == role and n.getState().contains(pyatspi.STATE_SHOWING): return n
op, args = sys.argv[1], sys.argv[2:]
if op == "select": container, args = args[0], args[1:]
app = pyatspi.Registry.getDesktop(0).getChildAtIndex(0)
for window in reversed([app.getChildAtIndex(i) for i in range(app.childCount)]):
    node = next((n for n in nodes(window) if n.getRoleName() == args[0] and args[1] in ((n.name or "").strip(), "*")
                 and (op == "select" or args[0] == "menu item" or n.getState().contains(pyatspi.STATE_SHOWING))), None)
    if node: break
if op == "has": sys.exit(0 if node else 1)
elif op == "press": node.queryAction().doAction(0)
elif op == "settext": first(window, node, "text").queryEditableText().setTextContents(args[2])
elif op == "setvalue": first(window, node, "spin button").queryValue().currentValue = float(args[2])
elif op == "click":
    e = first(window, node, "text").queryComponent().getExtents(pyatspi.DESKTOP_COORDS)
    subprocess.run(["xdotool", "mousemove", str(e.x + int(args[2])), str(e.y + e.height + int(args[3])), "click", "1"])
elif op == "get": print("\n".join(n.queryText().getText(0, -1) for n in nodes(window) if n.getRoleName() == "text"))
elif op == "select":
    while node.parent.getRoleName() != container: node = node.parent
    node.parent.querySelection().selectChild(node.getIndexInParent())
EOF
}
until_ok() { for i in $(seq 1 ${2:-20}); do eval "$1" > /dev/null 2>&1 && return; sleep 0.5; done; }  # polls a condition
choose() {                                                        # the file chooser: open/save <path>
    until_ok 'ui has "file chooser" "*"'
    until_ok "$([ $1 = open ] && echo xdotool key ctrl+l\;) ui settext 'file chooser' '*' $2"   # the location field
    until_ok "ui press 'push button' ${1^}; sleep 0.5; ! ui has 'file chooser' '*'"
}
target_config() { /usr/bin/python3 - $port <<'EOF'
import socket, struct, sys
s = socket.create_connection(("127.0.0.1", int(sys.argv[1]))); s.sendall(b"STREAMLINE\n"); f = s.makefile("rb"); f.readline()
r = b'<request type="configuration"/>'; s.sendall(struct.pack("<BI", 0, len(r)) + r)
kind, length = struct.unpack("<BI", f.read(5)); print(f.read(length).decode())
EOF
}
until_ok 'ui has "push button" "Start capture"' 120
until_ok 'ui press "push button" No'                              # the "import the example captures?" question
ui settext panel Target "tcp:127.0.0.1:$port"; ui press "push button" Apply
# D4
ui press "push button" "Counters..."
until_ok 'ui has frame "Counter Configuration"'
ui settext frame "Counter Configuration" Cycles; sleep 1          # the filter: one category, one event
ui click frame "Counter Configuration" 80 38; ui press "push button" Add
ui get frame "Counter Configuration" > $out.events
ui press "push button" "Export..."; choose save $out.exported; until_ok "test -s $out.exported"
ui press "push button" Defaults
ui press "push button" "Export..."; choose save $out.defaults; until_ok "test -s $out.defaults"
ui press "push button" "Import..."; choose open $out.exported
ui press "push button" OK
until_ok "target_config | grep -q stub_cnt0"; target_config > $out.target
# D5
ui press "push button" "Capture options..."
until_ok 'ui has label "Duration (seconds):"'
ui setvalue label "Duration (seconds):" 7; ui press "menu item" Low
ui select "page tab list" "page tab" Analysis; until_ok 'ui has "check box" "Filter call stacks"'
ui press "menu item" "High (10 µs)"; ui press "check box" "Filter call stacks"
ui select "page tab list" "page tab" "Program Images"; until_ok 'ui has "push button" "Add..."'
ui press "push button" "Add..."; choose open $root/examples/standin.apc/images/standin_app
until_ok 'ui has "table cell" standin_app'
ui press "push button" OK
until_ok "grep -q 'duration..\"7' $prefs"; cp $prefs $out.prefs5
# D7
ui press menu Window; until_ok 'ui press "menu item" "Preferences..."'
until_ok 'ui has "table cell" Streamline'
ui select "tree table" "table cell" Streamline; until_ok 'ui has label "adb program:"'
ui settext label "adb program:" $root/stubs/adb/adb
ui press "check box" "Offer to fetch images from the target after a capture"
ui press "push button" Apply; ui press "push button" "Apply and Close"   # the dialog saves the store on close
until_ok "grep -q adb_path $prefs"; cp $prefs $out.prefs7
kill $pid $gatord $bus
