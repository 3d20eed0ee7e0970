#!/bin/bash
# E1: opens an analysed capture from the Data view into the analysis editor and writes the accessible
# tree of the window to <out>; E2: then presses L in the Timeline, shows Functions and writes the tree
# to <out>.e2, then counts pixels of the Timeline's detail area to <out>.heat (below). Run inside Xvfb and
# a D-Bus session:
#   xvfb-run -a -s "-screen 0 1280x1024x24" dbus-run-session -- bash tests/e1check.sh <root> <analysed .apc> <out>
root=$1; apc=$2; out=$3
/usr/libexec/at-spi-bus-launcher --launch-immediately & bus=$!
sleep 2
export HOME=$(mktemp -d); export STREAMLINE_VMARGS="-Duser.home=$HOME" STREAMLINE_WORKSPACE=$(mktemp -d) PATH=$root/stubs/adb:$PATH
mkdir -p $HOME/Documents/Captures && cp -r "$apc" $HOME/Documents/Captures/
cd $root; ./streamline > $out.log 2>&1 & pid=$!
tree() { /usr/bin/python3 $root/tests/atspi_tree.py > ${1:-$out} 2>/dev/null; }
for i in $(seq 1 30); do sleep 2; tree; grep -q "page tab: Data" $out && break; done
sleep 2; xdotool key Escape; sleep 1                              # the "import the example captures?" question
xdotool mousemove 419 41 click 1; sleep 2                         # the Data tab
xdotool mousemove 600 74 click 1; sleep 1; xdotool key Return     # select the first capture; Enter opens it
for i in $(seq 1 30); do sleep 2; tree; grep -q "page tab: Functions" $out && break; done
sleep 2; tree
xdotool mousemove 48 700 click --repeat 2 1; sleep 3                # maximise the editor
xdotool mousemove 600 600 click 1; sleep 1; xdotool key l; sleep 2  # L in the Timeline
xdotool mousemove 176 72 click 1; sleep 3; tree $out.e2             # the Functions tab
# The Timeline again: the Processes panel (the black pixels of its third row, a thread's name), then the heat map
# again and with "stand" typed in its filter field (the red pixels of the process row's bars)
px() {   # px <crop> <colour>: how many pixels of that colour the screen has there, once it has some (at most 30 s)
    for i in $(seq 1 30); do c=$(xwd -root -silent | /usr/bin/convert xwd:- -crop $1 txt:- | grep -c "$2"); [ $c -gt 0 ] && break; sleep 1; done; echo $c; }
xdotool mousemove 89 72 click 1; px 180x10+160+388 "#FF0000" > /dev/null           # the Timeline, its heat map drawn
xdotool mousemove 89 948 click 1; px 160x16+38+424 "#000000" >> $out.heat
xdotool mousemove 49 948 click 1; px 180x10+160+388 "#FF0000" >> $out.heat
xdotool mousemove 240 948 click 1; sleep 1; xdotool type stand; sleep 2; px 180x10+160+388 "#FF0000" >> $out.heat
kill $pid; kill $bus
