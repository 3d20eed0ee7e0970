#!/usr/bin/env python3
"""A stand-in for gatord, the capture daemon that runs on the target device.

It is a plain server on loopback that speaks the daemon protocol the project's clients
(databrowser.GatorTarget, GatorSendCommandUtility, AdbPortForwarder probes) speak:

  handshake  client sends "VERSION n\\n" (optional) then "STREAMLINE\\n"; we answer "GATOR <version>\\n"
  messages   1 type byte, 4-byte little-endian length, body
             client: 0 request XML, 1 deliver XML, 2 start capture, 3 stop capture,
                     4 disconnect, 5 ping, 6 exit once answered
             daemon: 1 XML, 3 capture data, 4 ACK, 5 NAK, 0xFF error text
  XML        <request type="protocol|events|configuration|counters|captured|defaults"/>

A capture streams a small capture: a summary frame, a name frame, block counter frames (with a
frame counter, chart "Frames", that ends one frame each time), scheduler switches and one
sample (backtrace) per core every 100 ms, until stop (or the session's duration), then an empty frame.
The application thread also sends a few annotations (ANNOTATIONS: texts on a named channel, a marker).
With --image PATH (an ELF), the image is named by cookie 2 and the samples fall in its functions (main
and its first five others, read from its symbol table), each called from main.
Frames use packed signed LEB128 integers and length-prefixed ISO-8859-15 strings.

With --caiman it answers the handshake as the energy meter tool (caiman), so it also stands in
for that program. It also answers UDP discovery ("DST_REQ " on --udp-port, default 30003) with an 84-byte
"STR_ANS " packet. Start:  python3 stubs/gatord/gatord.py [--port 8080] [--host 127.0.0.1]
Prints "Gator ready" once listening (as the real daemon does).
"""
import argparse
import re
import socket
import socketserver
import struct
import sys
import threading
import time

PROTOCOL = 900

COMMAND_REQUEST_XML, COMMAND_DELIVER_XML, COMMAND_APC_START, COMMAND_APC_STOP = 0, 1, 2, 3
COMMAND_DISCONNECT, COMMAND_PING, COMMAND_EXIT_OK = 4, 5, 6
RESPONSE_XML, RESPONSE_APC_DATA, RESPONSE_ACK, RESPONSE_NAK, RESPONSE_ERROR = 1, 3, 4, 5, 0xFF

CORES = 2
COUNTERS = [
    # key, type (counter name), title, name, class, units, display
    (2, "Linux_cpu_user", "CPU Activity", "User", "activity", "%", "average"),
    (3, "Linux_cpu_system", "CPU Activity", "System", "activity", "%", "average"),
    (4, "Linux_meminfo_memused2", "Memory", "Used", "absolute", "B", "maximum"),
    (5, "stub_frames", "Frames", "Context: 1", "delta", "frames", "accumulate"),
]

EVENTS_XML = """<?xml version="1.0" encoding="UTF-8"?>
<events>
  <counter_set name="stub_cnt" count="2"/>
  <category name="CPU Activity" per_cpu="yes">
    <event counter="Linux_cpu_user" title="CPU Activity" name="User" class="activity" units="%" display="average" description="Time spent running user code"/>
    <event counter="Linux_cpu_system" title="CPU Activity" name="System" class="activity" units="%" display="average" description="Time spent running kernel code"/>
  </category>
  <category name="Memory">
    <event counter="Linux_meminfo_memused2" title="Memory" name="Used" class="absolute" units="B" display="maximum" description="Memory in use"/>
  </category>
  <category name="Stub counters" counter_set="stub_cnt">
    <event event="0x11" title="Stub" name="Cycles" class="delta" units="cycles" description="Processor cycles"/>
    <event event="0x8" title="Stub" name="Instructions" class="delta" units="instructions" description="Instructions executed"/>
  </category>
</events>
"""

DEFAULT_CONFIGURATION = """<?xml version="1.0" encoding="UTF-8"?>
<configurations revision="3">
  <configuration counter="Linux_cpu_user"/>
  <configuration counter="Linux_cpu_system"/>
  <configuration counter="Linux_meminfo_memused2"/>
</configurations>
"""


def counters_xml():
    lines = ['<?xml version="1.0" encoding="UTF-8"?>', "<counters>"]
    for _, name, _, _, _, _, _ in COUNTERS:
        lines.append('  <counter name="%s"/>' % name)
    lines.append('  <counter name="stub_cnt0"/>')
    lines.append('  <counter name="stub_cnt1"/>')
    lines.append('  <cluster id="0" name="Stub-CPU"/>')
    for cpu in range(CORES):
        lines.append('  <cpu id="%d" cluster="0"/>' % cpu)
    lines.append("</counters>")
    return "\n".join(lines) + "\n"


def captured_xml(created, sample_rate):
    lines = ['<?xml version="1.0" encoding="UTF-8"?>',
             '<captured version="1" created="%d" type="PERF" protocol="%d" streamline_version="%d" backtrace_processing="none">'
             % (created, PROTOCOL, PROTOCOL),
             '  <target name="stand-in" sample_rate="%d" cores="%d" cpuid="0x41d03" supports_live="yes" os="Linux" os_version="stand-in"/>'
             % (sample_rate, CORES),
             "  <counters>"]
    for key, name, title, cname, klass, units, display in COUNTERS:
        lines.append('    <counter key="0x%x" type="%s" title="%s" name="%s" class="%s" units="%s" display="%s"/>'
                     % (key, name, title, cname, klass, units, display))
    lines.append("  </counters>")
    lines.append("</captured>")
    return "\n".join(lines) + "\n"


def packed(value):
    """Signed LEB128; the sign comes from bit 0x40 of the last byte."""
    out = bytearray()
    while True:
        byte = value & 0x7F
        value >>= 7
        if (value == 0 and not byte & 0x40) or (value == -1 and byte & 0x40):
            out.append(byte)
            return bytes(out)
        out.append(byte | 0x80)


def string(text):
    data = text.encode("iso-8859-15", "replace")
    return packed(len(data)) + data


def frame(frame_type, cpu, body):
    return packed(frame_type) + packed(cpu) + body


def annotation(tid, now, payload):
    """An annotate frame (6): one message of the thread's annotation stream (core, tid, time, length, bytes)."""
    return frame(6, 0, packed(0) + packed(tid) + packed(now) + packed(len(payload)) + payload)


def annotate_text(channel, text, colour=None):
    """A text on a channel: escape 0x1C, code 6, channel (4 bytes), length (2 bytes, counting the optional
    colour 0x1B R G B), text; an empty text ends what the channel showed."""
    data = (b"\x1b" + colour if colour else b"") + text.encode()
    return b"\x1c\x06" + struct.pack("<IH", channel, len(data)) + data


def annotate_marker(text, colour=None):
    """A marker (code 5): length, optional colour, text."""
    data = (b"\x1b" + colour if colour else b"") + text.encode()
    return b"\x1c\x05" + struct.pack("<H", len(data)) + data


# the annotations the application thread (tid 100) sends, by tick (100 ms): a channel name, texts on it, a marker
ANNOTATIONS = {
    1: b"\x1c\x07" + struct.pack("<IIH", 1, 0, 6) + b"Status",
    2: annotate_text(1, "Loading level 1", b"\x00\x80\xff"),
    5: annotate_text(1, "Rendering"),
    8: annotate_marker("Level loaded", b"\xff\x80\x00"),
    12: annotate_text(1, ""),
}


def elf_functions(path):
    """The defined functions (address, size, name) of an ELF image's symtab, else its dynsym, by address."""
    with open(path, "rb") as f:
        data = f.read()
    wide, order = data[4] == 2, "<" if data[5] == 1 else ">"
    thumb = ~1 if struct.unpack_from(order + "H", data, 0x12)[0] == 40 else ~0   # EM_ARM: bit 0 marks Thumb code
    shoff, shentsize, shnum = (struct.unpack_from(order + "Q", data, 0x28)[0], *struct.unpack_from(order + "HH", data, 0x3A)) \
        if wide else (struct.unpack_from(order + "I", data, 0x20)[0], *struct.unpack_from(order + "HH", data, 0x2E))
    sections = [struct.unpack_from(order + ("IIQQQQIIQQ" if wide else "IIIIIIIIII"), data, shoff + i * shentsize)
                for i in range(shnum)]
    for kind in (2, 11):                            # SHT_SYMTAB, SHT_DYNSYM
        functions = {}
        for _, sh_type, _, _, offset, size, link, _, _, entsize in sections:
            if sh_type != kind:
                continue
            strings = sections[link][4]
            for at in range(offset, offset + size, entsize):
                if wide:
                    name, info, _, shndx, value, length = struct.unpack_from(order + "IBBHQQ", data, at)
                else:
                    name, value, length, info, _, shndx = struct.unpack_from(order + "IIIBBH", data, at)
                if info & 0xF == 2 and shndx != 0 and length > 0:
                    functions[value & thumb] = (value & thumb, length, data[strings + name:data.index(b"\0", strings + name)].decode())
        if functions:
            return sorted(functions.values())
    return []


class Capture(threading.Thread):
    """Streams frames to the client until stopped."""

    def __init__(self, handler, duration):
        super().__init__(daemon=True)
        self.handler = handler
        self.duration = duration
        self.stop_event = threading.Event()

    def run(self):
        start = time.monotonic_ns()
        self.handler.send(RESPONSE_APC_DATA, frame(1, 0,
            string("1\n2\r\n3\r4\n\r5") + packed(time.time_ns()) + packed(start)
            + string("uname") + string("Linux stand-in") + string("PAGESIZE") + string("4096")
            + string("nosync") + string("") + string("")))
        names = b""
        for cpu in range(CORES):
            names += packed(3) + packed(cpu) + string("Stub-CPU")
        names += packed(2) + packed(0) + packed(100) + string("stand-in-app")
        names += packed(1) + packed(1) + string("stand-in-app")
        self.handler.send(RESPONSE_APC_DATA, frame(3, 0, names))
        if self.handler.server.image:
            # the process's image in a setup frame's comm record (pid, tid, image, comm), for image retrieval
            self.handler.send(RESPONSE_APC_DATA, frame(11, 0, packed(5) + packed(100) + packed(100)
                                                       + self.handler.server.image.encode() + b"\0stand-in-app\0"))
            # the image's cookie, whose frames below are addresses of its functions
            self.handler.send(RESPONSE_APC_DATA, frame(3, 0, packed(1) + packed(2) + string(self.handler.server.image)))
        functions = self.handler.server.functions
        outer = functions[0] if functions else None
        tick = 0
        while not self.stop_event.wait(0.1):
            now = time.monotonic_ns() - start
            for cpu in range(CORES):
                user = 30 + (tick * 7 + cpu * 13) % 50
                body = packed(0) + packed(now) + packed(2) + packed(user) + packed(3) + packed(100 - user - 10)
                if cpu == 0:
                    body += packed(4) + packed(64 * 1024 * 1024 + tick * 4096) + packed(5) + packed(1)
                self.handler.send(RESPONSE_APC_DATA, frame(5, cpu, body))
                sched = packed(1) + packed(now) + packed(100) + packed(100 + cpu) + packed(1) + packed(0)
                self.handler.send(RESPONSE_APC_DATA, frame(7, cpu, sched))
                # a sample (backtrace): time, app cookie, pid, tid, not in kernel, (cookie, address) pairs from the
                # sampled one out, end; with an image, a function of it called from main (or its first function)
                stack = packed(0) + packed(0x10000 + tick % 8 * 64)
                if functions:
                    leaf = functions[(tick + cpu) % len(functions)]
                    stack = packed(2) + packed(leaf[0])
                    stack += packed(2) + packed(outer[0] + outer[1] // 2) if leaf != outer else b""
                self.handler.send(RESPONSE_APC_DATA, frame(2, cpu, packed(now) + packed(1) + packed(100) + packed(100 + cpu)
                                                           + packed(0) + stack + packed(1)))
            if tick in ANNOTATIONS:
                self.handler.send(RESPONSE_APC_DATA, annotation(100, now, ANNOTATIONS[tick]))
            tick += 1
            if self.duration > 0 and now >= self.duration * 1_000_000_000:
                break
        # the empty frame ends the capture
        self.handler.send(RESPONSE_APC_DATA, b"")

    def stop(self):
        self.stop_event.set()


class Handler(socketserver.BaseRequestHandler):
    def setup(self):
        self.lock = threading.Lock()
        self.capture = None
        self.duration = 0
        self.sample_rate = 1000

    def send(self, kind, body):
        with self.lock:
            try:
                self.request.sendall(bytes([kind]) + struct.pack("<I", len(body)) + body)
            except OSError:
                pass

    def read_exact(self, length):
        data = b""
        while len(data) < length:
            chunk = self.request.recv(length - len(data))
            if not chunk:
                raise EOFError()
            data += chunk
        return data

    def read_line(self):
        line = b""
        while True:
            ch = self.request.recv(1)
            if not ch or ch == b"\n":
                return line.decode("latin-1")
            line += ch

    def handle(self):
        try:
            while True:
                line = self.read_line()
                if line.startswith("VERSION"):
                    continue
                if line.strip() == "STREAMLINE":
                    break
                return
            self.request.sendall(("%s %d\n" % (self.server.magic, PROTOCOL)).encode())
            while True:
                header = self.read_exact(5)
                command = header[0]
                length = struct.unpack("<I", header[1:])[0]
                body = self.read_exact(length) if length else b""
                if not self.command(command, body):
                    return
        except (EOFError, OSError):
            return
        finally:
            if self.capture:
                self.capture.stop()

    def command(self, command, body):
        server = self.server
        if command == COMMAND_REQUEST_XML:
            text = body.decode("utf-8", "replace")
            match = re.search(r'type="(\w+)"', text) or re.search(r"<request\s+(\w+)=", text)
            kind = match.group(1) if match else ""
            if kind == "protocol":
                self.send(RESPONSE_XML, ('<?xml version="1.0" encoding="UTF-8"?>\n<protocol version="%d"/>\n' % PROTOCOL).encode())
            elif kind == "events":
                self.send(RESPONSE_XML, EVENTS_XML.encode())
            elif kind == "counters":
                self.send(RESPONSE_XML, counters_xml().encode())
            elif kind == "configuration":
                self.send(RESPONSE_XML, server.configuration.encode())
            elif kind == "defaults":
                self.send(RESPONSE_XML, DEFAULT_CONFIGURATION.encode())
            elif kind == "captured":
                self.send(RESPONSE_XML, captured_xml(int(time.time()), self.sample_rate).encode())
            else:
                self.send(RESPONSE_ERROR, ("Unknown request " + text).encode())
        elif command == COMMAND_DELIVER_XML:
            text = body.decode("utf-8", "replace")
            if "<configurations" in text:
                server.configuration = text
            elif "<session" in text:
                match = re.search(r'duration="(\d+)"', text)
                self.duration = int(match.group(1)) if match else 0
            self.send(RESPONSE_ACK, b"")
        elif command == COMMAND_APC_START:
            self.capture = Capture(self, self.duration)
            self.capture.start()
        elif command == COMMAND_APC_STOP:
            if self.capture:
                self.capture.stop()
        elif command == COMMAND_PING:
            self.send(RESPONSE_ACK, b"")
        elif command == COMMAND_DISCONNECT:
            return False
        elif command == COMMAND_EXIT_OK:
            self.send(RESPONSE_ACK, b"")
            threading.Thread(target=server.shutdown, daemon=True).start()
            return False
        else:
            self.send(RESPONSE_ERROR, ("Unknown command %d" % command).encode())
        return True


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True
    configuration = DEFAULT_CONFIGURATION
    magic = "GATOR"
    image = None
    functions = []


def answer_discovery(port, udp_port):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        sock.bind(("", udp_port))
    except OSError:
        return
    while True:
        data, address = sock.recvfrom(64)
        if data.startswith(b"DST_REQ "):
            answer = bytearray(84)
            answer[0:8] = b"STR_ANS "
            name = socket.gethostname().encode()[:40]
            answer[28:28 + len(name)] = name
            answer[72:76] = struct.pack("<i", port)
            answer[76:80] = struct.pack("<i", PROTOCOL)
            sock.sendto(bytes(answer), address)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the capture daemon")
    parser.add_argument("-p", "--port", default="8080", help="TCP port (\"uds\" is read as 8080)")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--udp-port", type=int, default=30003)
    parser.add_argument("--caiman", action="store_true",
                        help="answer the handshake as the energy meter tool (caiman) does")
    parser.add_argument("--image", help="path of the captured process's image on the target (to retrieve)")
    args, _ = parser.parse_known_args()
    port = int(args.port) if args.port.isdigit() else 8080
    threading.Thread(target=answer_discovery, args=(port, args.udp_port), daemon=True).start()
    with Server((args.host, port), Handler) as server:
        server.image = args.image
        functions = elf_functions(args.image) if args.image else []
        server.functions = [f for f in functions if f[2] == "main"] + [f for f in functions if f[2] != "main"][:5]
        if args.caiman:
            server.magic = "CAIMAN"
        print("Gator ready", flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
