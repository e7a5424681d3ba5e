#!/usr/bin/env python3
"""Podcast host stand-in: a small HTTP server on localhost that serves the podcast's RSS feed
(/feed.xml) and the episode audio files it lists (/audio/epN.wav), from stubs/podcast/.

    python3 stubs/podcast_host.py [port]     (port 8642 by default)

The feed names localhost:8642; on another port the feed is served with that port instead.
"""
import functools
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "podcast")


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/feed.xml":
            return super().do_GET()
        with open(os.path.join(ROOT, "feed.xml"), "rb") as f:
            body = f.read().replace(b"localhost:8642", b"localhost:%d" % self.server.server_port)
        self.send_response(200)
        self.send_header("Content-Type", "application/rss+xml; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    server = ThreadingHTTPServer(("localhost", port), functools.partial(Handler, directory=ROOT))
    print("podcast host on http://localhost:%d/feed.xml" % port, flush=True)
    server.serve_forever()
