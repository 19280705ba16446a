#!/usr/bin/env python3
"""A plain stand-in for the player's CMS server, which this machine can't have.

It serves the API that the player uses from a data folder (default: cms/ beside this file):
  GET  /api/devices/{device}/sync        sync.json
  GET  /uploads/content/{filename}       content/{filename}
  GET  /api/widgets/{widget}/render?...  widgets/{widget}.html, with a Content-Security-Policy header
  GET  /fonts/{path}                     fonts/{path}
  GET  /api/content/{id}/bundle?rev=...  content/{id}.zip
  GET  /api/content/{id}/video?rev=...   variants/{id}
  POST /api/devices/{device}/ack         200, and prints the ack
A zip that is asked for and not there, X.zip, is made from the folder X/ when there is one.
It prints "serving ... on http://127.0.0.1:PORT" when it is ready, then each request and ack.

Usage: python3 -u stubs/cms.py [--port PORT] [DATA_DIR]     (--port 0 takes a free port)
"""
import argparse
import io
import json
import mimetypes
import os
import re
import sys
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

CSP = "default-src 'self' 'unsafe-inline'; img-src 'self' data:; media-src 'self'; font-src 'self'"

# (path pattern, the file it is answered with, its content type; None: guessed from the name)
ROUTES = [
    (r"/api/devices/[^/]+/sync", "sync.json", "application/json"),
    (r"/uploads/content/(.+)", "content/{0}", None),
    (r"/api/widgets/([^/]+)/render", "widgets/{0}.html", "text/html; charset=utf-8"),
    (r"/fonts/(.+)", "fonts/{0}", None),
    (r"/api/content/([^/]+)/bundle", "content/{0}.zip", "application/zip"),
    (r"/api/content/([^/]+)/video", "variants/{0}", "video/mp4"),
]


_print_lock = threading.Lock()


def say(line):
    """Prints one whole line, whichever thread serves the request."""
    with _print_lock:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


def read(root, rel):
    """The bytes of rel under root, a zip of the folder for a missing X.zip, or None."""
    path = os.path.realpath(os.path.join(root, rel))
    if not path.startswith(root + os.sep):
        return None
    if os.path.isfile(path):
        with open(path, "rb") as f:
            return f.read()
    if path.endswith(".zip") and os.path.isdir(path[:-4]):
        folder, out = path[:-4], io.BytesIO()
        with zipfile.ZipFile(out, "w") as z:
            for here, _, files in os.walk(folder):
                for name in sorted(files):
                    full = os.path.join(here, name)
                    z.write(full, os.path.relpath(full, folder))
        return out.getvalue()
    return None


class Handler(BaseHTTPRequestHandler):
    root = "."

    def do_GET(self):
        path = unquote(urlsplit(self.path).path)
        for pattern, rel, mime in ROUTES:
            m = re.fullmatch(pattern, path)
            if not m:
                continue
            name = rel.format(*m.groups())
            data = read(self.root, name)
            if data is None:
                break
            self.send_response(200)
            self.send_header("Content-Type", mime or mimetypes.guess_type(name)[0] or "application/octet-stream")
            self.send_header("Content-Length", str(len(data)))
            if name.startswith("widgets/"):
                self.send_header("Content-Security-Policy", CSP)
            self.end_headers()
            self.wfile.write(data)
            return
        self.send_error(404)

    def do_POST(self):
        m = re.fullmatch(r"/api/devices/([^/]+)/ack", urlsplit(self.path).path)
        if not m:
            self.send_error(404)
            return
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        say(f"ack from {m[1]}: {body.get('content_id')} {body.get('status')}")
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_request(self, code="-", size="-"):
        say(f"{self.command} {self.path} {code}")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in CMS server for the player.")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("data", nargs="?", default=os.path.join(here, "cms"))
    args = parser.parse_args()
    Handler.root = os.path.realpath(args.data)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    say(f"serving {Handler.root} on http://127.0.0.1:{server.server_port}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
