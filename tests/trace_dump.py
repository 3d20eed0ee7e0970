#!/usr/bin/env python3
"""Makes trace dumps for -import-stm / -import-itm: a bare-metal agent raw stream (the format at the top of
barmancfg/templates/barman.c) wrapped into STPv2 packets (STM) or ITM software source packets, or an ITM dump
of DWT periodic PC samples only; with the matching barman XML and the agent stream the import should unwrap.

  trace_dump.py stm|itm|dwt DUMP [--xml XML] [--expect RAW] [--raw RAW_IN] [--assume-sync]
"""
import argparse
import struct

MAGIC = b'BARMAN\0\0'
MIDR = 0x410FC270   # Cortex-M7 (cpuid 0x41c27 in pmus.xml)
FREQ = 48000000
MASTER, CHANNEL, PORT = 0x21, 16, 2
INTERVAL = 1024


def header(cores, events):
    out = MAGIC + struct.pack('<IQQQI', 1, 0, 1000000000, FREQ, cores)
    for _ in range(cores):
        out += struct.pack('<II', MIDR, len(events)) + b''.join(struct.pack('<I', e) for e in events)
    return out


def agent_stream():
    """One core, one event (0x08): counter records and custom counter records."""
    out = header(1, [0x08])
    for i in range(40):
        out += struct.pack('<BQII', 1, 1000 + i * 4800, 0, 2) + struct.pack('<QQ', i * 4800, i * 1200)
        if i % 4 == 0:
            out += struct.pack('<BQIIIQ', 2, 1000 + i * 4800, 0, 0, 0, i)
    return out


class Stp:
    def __init__(self):
        self.n = []

    def put(self, *nibbles):
        self.n.extend(nibbles)

    def field(self, value, count):      # most significant nibble first
        self.put(*[(value >> (4 * (count - 1 - i))) & 0xF for i in range(count)])

    def ts(self, value):
        self.put(4)
        self.field(value, 4)

    def data(self, chunk, variant):
        op = {1: 0x4, 2: 0x5, 4: 0x6, 8: 0x7}[len(chunk)]
        value = int.from_bytes(chunk, 'little')
        if variant == 0:
            self.put(op)
            self.field(value, 2 * len(chunk))
        elif variant == 1:                   # DnTS
            self.put(0xF, op)
            self.field(value, 2 * len(chunk))
            self.ts(len(self.n) & 0xFFFF)
        else:                                # DnM
            self.put(0xF, op + 4)
            self.field(value, 2 * len(chunk))

    def bytes(self):
        n = self.n + [0] * (len(self.n) & 1)
        return bytes(n[i] | (n[i + 1] << 4) for i in range(0, len(n), 2))


def stm_dump(stream, assume_sync):
    s = Stp()
    if not assume_sync:
        s.put(0x6, 1, 2, 3, 4, 5)            # the end of a packet from before the dump began
    s.put(*[0xF] * 21, 0)                    # ASYNC
    s.put(0xF, 0, 0, 3)                      # VERSION 3
    s.put(0xF, 1)
    s.field(MASTER, 4)                       # M16
    s.put(0xF, 3)
    s.field(CHANNEL + 1, 4)                  # C16: a channel the agent does not use
    s.data(b'\x55\x66\x77\x88', 0)
    s.put(0x3)
    s.field(CHANNEL, 2)                      # C8
    if not assume_sync:
        for b in b'\xAA\xBB\xCC':            # the tail of a record before the first header
            s.data(bytes([b]), 0)
    pos, k = 0, 0
    while pos < len(stream):
        size = [8, 4, 2, 1, 4][k % 5]
        size = min(size, len(stream) - pos)
        size = 1 << (size.bit_length() - 1)
        s.data(stream[pos:pos + size], k % 3)
        pos += size
        k += 1
        if k % 7 == 0:
            s.put(0xF, 0xE)                  # FLAG
            s.put(0)                         # NULL
        if k % 11 == 0:                      # another master writes in between, then back to ours
            s.put(0x1)
            s.field(0x22, 2)
            s.data(b'\x01\x02\x03\x04', 0)
            s.put(0xF, 1)
            s.field(MASTER, 4)
            s.put(0x3)
            s.field(CHANNEL, 2)
    return s.bytes()


def itm_sw(port, chunk):
    return bytes([(port << 3) | {1: 1, 2: 2, 4: 3}[len(chunk)]]) + chunk


def itm_sync(assume_sync):
    return b'' if assume_sync else b'\x12\x34\x00\x00\x00\x00\x00\x00\x80'


def lts(delta):
    if 1 <= delta <= 6:
        return bytes([delta << 4])
    out = [0xC0]
    while True:
        b = delta & 0x7F
        delta >>= 7
        out.append(b | (0x80 if delta else 0))
        if not delta:
            return bytes(out)


def itm_dump(stream, assume_sync):
    out = itm_sync(assume_sync)
    if not assume_sync:
        out += itm_sw(PORT, b'\x99\x98')     # the tail of a record before the first header
    out += itm_sw(PORT + 1, b'\x11\x22\x33\x44')  # a port the agent does not use
    pos, k = 0, 0
    while pos < len(stream):
        size = min([4, 4, 2, 1][k % 4], len(stream) - pos)
        size = 1 << (size.bit_length() - 1)
        out += itm_sw(PORT, stream[pos:pos + size])
        pos += size
        k += 1
        if k % 5 == 0:
            out += lts(k)
        if k % 13 == 0:
            out += b'\x94\x81\x82\x03'       # global timestamp
    return out


def dwt_dump(assume_sync):
    """PC samples, each followed by a local timestamp of one sampling interval; a sleep sample."""
    out, raw, time = itm_sync(assume_sync), header(1, []), 0
    for i in range(5000):                    # about 0.1 s at 48 MHz
        pc = 0x08000100 + 4 * (i % 7)
        time += INTERVAL
        out += b'\x17' + struct.pack('<I', pc) + lts(INTERVAL)
        raw += struct.pack('<BQII', 4, time, 0, pc)
        if i == 10:
            time += INTERVAL
            out += b'\x15\x00' + lts(INTERVAL)
    return out, raw


DEFAULTS = """  <runtime-config-defaults>
    <use-builtin-memfuncs>true</use-builtin-memfuncs>
    <enable-logging>false</enable-logging>
    <max-processors>1</max-processors>
    <max-task-entries>4</max-task-entries>
    <max-mmap-layout-entries>2</max-mmap-layout-entries>
    <min-sample-period>1000</min-sample-period>
  </runtime-config-defaults>
"""


def xml(kind):
    body = {
        'stm': """  <data-store>stm</data-store>
  <stm-storage-backend-config>
    <starting-channel-number>%d</starting-channel-number>
    <number-of-channels>1</number-of-channels>
    <master-ids><value>0x%x</value></master-ids>
  </stm-storage-backend-config>
  <streaming-config><header-every-n-records>100</header-every-n-records></streaming-config>
""" % (CHANNEL, MASTER),
        'itm': """  <data-store>itm</data-store>
  <itm-config><port-number>%d</port-number><occuppied-port-count>1</occuppied-port-count></itm-config>
""" % PORT,
        'dwt': """  <data-store>itm</data-store>
  <clock-info><timestamp-base>0</timestamp-base><unix-base>0</unix-base>
    <timestamp-multiplier>1000000000</timestamp-multiplier><timestamp-divisor>%d</timestamp-divisor></clock-info>
  <dwt-config><pc-sampling-period>%d</pc-sampling-period></dwt-config>
""" % (FREQ, INTERVAL),
    }[kind]
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<bare-metal-agent version="1">\n' + DEFAULTS + body +
            '  <target-name>board</target-name>\n  <processors><processor cpuid="0x41c27" cycle-counter="true">'
            + ('' if kind == 'dwt' else '<event type="0x8"/>') + '</processor></processors>\n</bare-metal-agent>\n')


def main():
    p = argparse.ArgumentParser()
    p.add_argument('kind', choices=['stm', 'itm', 'dwt'])
    p.add_argument('dump')
    p.add_argument('--xml')
    p.add_argument('--expect')
    p.add_argument('--raw')
    p.add_argument('--assume-sync', action='store_true')
    a = p.parse_args()
    stream = open(a.raw, 'rb').read() if a.raw else agent_stream()
    if a.kind == 'stm':
        dump = stm_dump(stream, a.assume_sync)
    elif a.kind == 'itm':
        dump = itm_dump(stream, a.assume_sync)
    else:
        dump, stream = dwt_dump(a.assume_sync)
    open(a.dump, 'wb').write(dump)
    if a.xml:
        open(a.xml, 'w').write(xml(a.kind))
    if a.expect:
        open(a.expect, 'wb').write(stream)


if __name__ == '__main__':
    main()
