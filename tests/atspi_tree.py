# Prints the accessible tree of the running applications (role: name), one node a line
import sys, pyatspi
def walk(node, depth, out):
    if depth > 40: return
    try:
        out.append("  " * depth + node.getRoleName() + ": " + (node.name or ""))
        for i in range(node.childCount):
            walk(node.getChildAtIndex(i), depth + 1, out)
    except Exception as e:
        pass
desk = pyatspi.Registry.getDesktop(0)
out = []
for i in range(desk.childCount):
    app = desk.getChildAtIndex(i)
    walk(app, 0, out)
print("\n".join(out))
