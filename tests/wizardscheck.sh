#!/bin/bash
# G2-G4: the import wizards of File > Import..., driven through the accessible tree. G4: at the first start,
# Yes to the question opens the examples wizard, which lists the example; Finish copies it into ~/Streamline,
# and the Data view lists it there and opens it. G2: the ASTF wizard makes <out>.d/astf.apc from two small
# .astf files picked one at a time in the file chooser, its table listing each once, and the trace dump
# wizard makes <out>.d/itm/agent.itm.apc from an ITM dump and its barman XML. G3: the bare-metal agent wizard
# (Cortex-A53, one event) writes <out>.d/agent/cfg.xml and the agent's sources beside it.
# Evidence: <out>.examples (tree of the examples wizard), <out>.examples.disk (what ~/Streamline holds),
# <out>.data (the tree with the example open), <out>.rows (the ASTF table's rows), <out>.astf, <out>.itm,
# <out>.agent (the files made), <out>.cfg (the configuration written), <out> (the tree at the end: no dialog left
# open), <out>.log.
#   xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/wizardscheck.sh <root> <out>
root=$1; out=$2; d=$out.d
/usr/libexec/at-spi-bus-launcher --launch-immediately & bus=$!
sleep 2
export HOME=$(mktemp -d); export STREAMLINE_VMARGS="-Duser.home=$HOME" STREAMLINE_WORKSPACE=$(mktemp -d)
rm -rf $d; mkdir -p $d/in && printf 'ASTF' > $d/in/trace.astf && printf 'ASTF' > $d/in/more.astf
python3 $root/tests/trace_dump.py itm $d/in/agent.itm --xml $d/in/itm.xml
cd $root; ./streamline > $out.log 2>&1 & pid=$!
# press <role> <name>: the first action of the showing, enabled widget; set <name> <text>: the first text after
# the widget of that name (a label); xy <role> <name> <dx> <dy>: a point of the widget; wizard <name>: File >
# Import..., that wizard, Next; closed: no dialog open; tree: the showing nodes (role: name [text] (disabled)).
# Each polls the tree for up to 60 s; a step that fails writes the tree to <out> and ends the run.
ui() { /usr/bin/python3 - "$@" <<'EOF' || { /usr/bin/python3 $root/tests/atspi_tree.py > $out; kill $pid $bus; exit 1; }
import sys, time, pyatspi
def walk(node, out, depth=0):
    try:
        if depth < 2 or node.getRoleName() == "menu item" or node.getState().contains(pyatspi.STATE_SHOWING):
            out.append((depth, node))
        for i in range(node.childCount if depth < 40 else 0): walk(node.getChildAtIndex(i), out, depth + 1)
    except Exception:
        pass
def ok(test, node):
    try:
        return test(node)
    except Exception:   # gone meanwhile
        return False
def first(test, after=lambda n: True, enabled=False):
    for _ in range(120):
        nodes = []
        walk(pyatspi.Registry.getDesktop(0), nodes)
        nodes = [n for _, n in nodes]
        nodes = nodes[next((i for i, n in enumerate(nodes) if ok(after, n)), len(nodes)):]
        live = lambda n: test(n) and (not enabled or n.getState().contains(pyatspi.STATE_SENSITIVE))
        node = next((n for n in nodes if ok(live, n)), None)
        if node: return node
        time.sleep(0.5)
    sys.exit("not found: " + " ".join(sys.argv[1:]))
is_ = lambda role, name: lambda n: n.getRoleName() == role and n.name == name
a = sys.argv
if a[1] == "press":
    first(is_(a[2], a[3]), enabled=True).queryAction().doAction(0)
elif a[1] == "set":
    first(lambda n: n.getRoleName() == "text", after=lambda n: n.name == a[2]).queryEditableText().setTextContents(a[3])
elif a[1] == "xy":
    x, y, w, h = first(is_(a[2], a[3])).queryComponent().getExtents(pyatspi.DESKTOP_COORDS)
    print(x + int(a[4]), y + int(a[5]))
elif a[1] in ("wizard", "closed"):
    first(lambda n: n.getRoleName() == "application" and n.childCount == 1)   # no dialog open
if a[1] == "wizard":
    first(is_("menu item", "Import..."), after=lambda n: n.getRoleName() == "menu bar").queryAction().doAction(0)
    first(is_("text", "Search")).queryEditableText().setTextContents(a[2])
    first(is_("table cell", a[2])).queryAction().doAction(2)                   # activate: selects it
    first(is_("push button", "Next >"), enabled=True).queryAction().doAction(0)
elif a[1] == "row":   # the Data view's one capture (a fresh home watches no other), once it is listed
    for _ in range(120):
        rows = first(lambda n: n.getRoleName() == "scroll pane", after=is_("panel", "Data")).getChildAtIndex(0).getChildAtIndex(0)
        if rows.childCount == 1: break
        time.sleep(0.5)
    x, y, w, h = rows.getChildAtIndex(0).queryComponent().getExtents(pyatspi.DESKTOP_COORDS)
    print(x + w // 2, y + h // 2)
elif a[1] == "tree":
    nodes = []
    walk(pyatspi.Registry.getDesktop(0), nodes)
    for depth, n in nodes:
        text = " [%s]" % n.queryText().getText(0, -1) if n.getRoleName() == "text" else ""
        off = "" if n.getState().contains(pyatspi.STATE_SENSITIVE) else " (disabled)"
        print("  " * depth + n.getRoleName() + ": " + (n.name or "") + text + off)
EOF
}
wait_for() { for i in $(seq 1 60); do test -e $1 && return; sleep 0.5; done; }
# G4: the first-start question, Yes, then the examples wizard: it lists the example, Finish copies it into
# ~/Streamline, the Data view lists it from that folder, and it opens into its tabs
ui press "push button" Yes
ui xy "table cell" standin.apc 0 0 > /dev/null; ui tree > $out.examples
ui press "push button" Finish; wait_for $HOME/Streamline/standin.apc/captured.xml
xdotool mousemove $(ui xy "page tab" Data 10 10) click 1
xdotool mousemove $(ui row) click --repeat 2 --delay 80 1           # its row, double-clicked: it opens
ui xy "page tab" Functions 0 0 > /dev/null; ui tree > $out.data
(cd $HOME/Streamline && find . -maxdepth 3 | sort) > $out.examples.disk
# G2: ASTF, each file picked in the file chooser by typing its path
ui wizard "ASTF trace"
for f in trace more; do
    ui press "push button" "Add..."; xdotool mousemove $(ui xy table Files 100 100) click 1   # the chooser takes the keys
    xdotool type /; ui set "File Chooser Widget" $d/in/$f.astf; ui press "push button" Open  # / opens its location field
    ui xy "table cell" $f.astf 0 0 > /dev/null
done
ui tree | grep 'table cell: .*\.astf$' > $out.rows
ui press "push button" "Next >"; ui set "Folder:" $d; ui set "Capture name:" astf
ui press "push button" Finish; wait_for $d/astf.apc/astf-trace.xml
(cd $d && find astf.apc | sort) > $out.astf
# G2: the ITM trace dump with its barman XML
ui wizard "Trace dump (STM, ITM)"
ui set "Trace dump:" $d/in/agent.itm; ui press "radio button" ITM
ui set "Agent configuration (barman XML, optional):" $d/in/itm.xml; ui set "Output folder:" $d/itm
ui press "push button" Finish; wait_for $d/itm/agent.itm.apc/0000000000
(cd $d/itm && find . | sort) > $out.itm
# G3: the bare-metal agent: default options, Cortex-A53 checked, its first event double-clicked, no custom chart
ui wizard "Bare-metal agent configuration"
ui press "push button" "Next >"
xdotool mousemove $(ui xy "table cell" Cortex-A53 -10 10) click 1
ui press "push button" "Next >"
xy=$(ui xy label "Available events" 100 90)                       # the first event, under the filter field
xdotool mousemove $xy click 1; sleep 0.5; xdotool click --repeat 2 --delay 50 1
ui press "push button" "Next >"; ui press "push button" "Next >"
ui set "Configuration file:" $d/agent/cfg.xml; ui set "Sources folder:" $d/agent
ui press "push button" Finish; wait_for $d/agent/barman.c
sleep 1; ls $d/agent > $out.agent; cp $d/agent/cfg.xml $out.cfg
ui closed; sleep 1; ui tree > $out
kill $pid; kill $bus
