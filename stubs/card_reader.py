#!/usr/bin/env python3
"""Stand-in for the serial-port card reader (a device, not rebuilt here).

Usage: card_reader.py PATH READ...
Makes a raw pseudo-terminal, links its other end at PATH, prints "ready", then plays each READ in
order with a short pause before it, printing it once its first bytes are sent:
  id   an ID card: the 26-byte frame, then after each command that the library writes to the port
       the reader's next packets (every one starting with 0xAA)
  HEX  an IC card: these bytes, as one read (their length is not 26)
It keeps the terminal open until it is stopped."""
import os
import sys
import time
import tty

# after each command from the port (its length): the packets that the reader sends next
EXCHANGE = [(7, [8, 40]), (21, [16, 16]), (21, [8, 8, 222, 8, 254, 18, 8, 254, 254, 254, 254, 48])]


def packet(length):
    return b"\xaa" + bytes(length - 1)


def read_exactly(fd, length):
    data = b""
    while len(data) < length:
        data += os.read(fd, length - len(data))
    return data


def main(path, reads):
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    print("ready", flush=True)
    for read in reads:
        time.sleep(0.5)
        os.write(master, packet(26) if read == "id" else bytes.fromhex(read))
        print(read, flush=True)
        if read == "id":
            for command, packets in EXCHANGE:
                read_exactly(master, command)
                for length in packets:
                    os.write(master, packet(length))
    while True:
        time.sleep(60)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2:])
