#!/usr/bin/env python3
"""Stand-in for the ID-card decode server (a server that commands the reader, not rebuilt here).

Usage: decode_server.py PORT CARD_FILE [PIECE...]
TCP on 127.0.0.1 at PORT (0: any free port); prints the port. On each connection it reads the
reader's packets that the library relays, answers the frame with a 7-byte command and the next two
steps with 21 bytes each, then sends the 1301-byte card record built from CARD_FILE (256 bytes of
person text, then 1024 of photo). Given PIECE lengths, it sends the record in pieces of these
lengths and then the rest, pausing between them, as a slow network delivers it."""
import socketserver
import sys
import time

# bytes relayed by the library before each answer, and the answer's length (0: the card record)
EXCHANGE = [(26, 7), (8 + 40, 21), (16 + 16, 21), (8 + 8 + 222 + 8 + 254 + 18 + 8 + 254 * 4 + 48, 0)]


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        for length, answer in EXCHANGE:
            received = 0
            while received < length:
                data = self.request.recv(length - received)
                if not data:
                    return
                received += len(data)
            if answer:
                self.request.sendall(bytes(range(answer)))
            else:
                # text length 256 (01 00) and photo length 1024 (04 00) at bytes 15-18
                record = bytes(15) + b"\x01\x00\x04\x00" + self.server.card + bytes(2)
                for piece in self.server.pieces:
                    self.request.sendall(record[:piece])
                    record = record[piece:]
                    time.sleep(0.1)
                self.request.sendall(record)


if __name__ == "__main__":
    server = socketserver.TCPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    with open(sys.argv[2], "rb") as f:
        server.card = f.read(256 + 1024)
    server.pieces = [int(piece) for piece in sys.argv[3:]]
    print(server.server_address[1], flush=True)
    server.serve_forever()
