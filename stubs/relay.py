#!/usr/bin/env python3
"""Stand-in for QuakeProxy's relay server, which can't be had here.

Listens on 127.0.0.1 and takes the quake records the app POSTs:
  401 {"error": ...} when --token is given and the bearer token differs;
  422 {"error": ...} when the body is not a JSON object with a non-empty "id" and "source"
      and a numeric "captured_at_ms", or when --device is given and "device_id" differs;
  else 200, and the record is printed as one JSON line on stdout.

Usage: python3 stubs/relay.py [--port 8787] [--token T] [--device ID]
"""
import argparse
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def problem(record, device):
    if not isinstance(record, dict):
        return "body is not a JSON object"
    for key in ("id", "source"):
        if not isinstance(record.get(key), str) or not record[key]:
            return f"missing {key}"
    stamp = record.get("captured_at_ms")
    if isinstance(stamp, bool) or not isinstance(stamp, (int, float)):
        return "captured_at_ms is not a number"
    if device is not None and record.get("device_id") != device:
        return "unknown device"
    return None


def handler(token, device):
    class Relay(BaseHTTPRequestHandler):
        def answer(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if token is not None and self.headers.get("Authorization") != f"Bearer {token}":
                return self.answer(401, {"error": "bad token"})
            try:
                record = json.loads(body)
            except ValueError:
                record = None
            error = problem(record, device)
            if error:
                return self.answer(422, {"error": error})
            print(json.dumps(record), flush=True)
            self.answer(200, {"ok": True, "id": record["id"]})

        def log_message(self, *args):
            sys.stderr.write("relay: %s %s\n" % (self.address_string(), args[0] % args[1:]))

    return Relay


def main():
    parser = argparse.ArgumentParser(description="Stand-in relay server for QuakeProxy")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--token")
    parser.add_argument("--device")
    args = parser.parse_args()
    server = HTTPServer(("127.0.0.1", args.port), handler(args.token, args.device))
    sys.stderr.write(f"relay stand-in on http://127.0.0.1:{args.port}/\n")
    server.serve_forever()


if __name__ == "__main__":
    main()
