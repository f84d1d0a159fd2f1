#!/usr/bin/env python3
"""Stand-in for the authorization server (a licence server, not rebuilt here): it refuses every
request.

Usage: auth_server.py PORT
HTTP on 127.0.0.1 at PORT (0: any free port); prints the port. Every POST gets a JSON body whose
code is not "200". The library reaches it through the JVM settings http.proxyHost=127.0.0.1 and
http.proxyPort=PORT."""
import http.server
import sys


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b'{"code":"403","msg":"unauthorized","data":[]}'
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = http.server.HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
