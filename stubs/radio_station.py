#!/usr/bin/env python3
"""Radio station stand-in: a small SHOUTcast-style server on localhost for the radio screen.

It streams audio without end to each listener (a WAV header, then a tone in real time):
/stream plays 440 Hz, /stream2 660 Hz. /7.html is its stats page, made from its own state:

    <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>

listeners connected now, stream status 1, the peak, the max (a setting), unique listeners by
client address, the bitrate in kbps, and the song title read from stubs/radio_song.txt at each
request (edit the file to change the song).

    python3 stubs/radio_station.py [port] [--max-listeners N]     (port 8643, max 32 by default)
"""
import argparse
import math
import os
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SONG_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "radio_song.txt")
RATE = 8000  # samples a second, 8-bit mono
BITRATE = RATE * 8 // 1000
TONES = {"/stream": 440, "/stream2": 660}
CHUNK_SECONDS = 0.25


def tone(frequency):
    """One second of the tone as unsigned 8-bit samples (a whole number of periods)."""
    return bytes(int(128 + 60 * math.sin(2 * math.pi * frequency * i / RATE)) for i in range(RATE))


def wav_header():
    """A PCM WAV header whose sizes say "as long as it goes", as a live stream has no end."""
    size = 0x7FFFFFF0
    return (b"RIFF" + struct.pack("<I", size + 36) + b"WAVE"
            + b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
            + b"data" + struct.pack("<I", size))


class Station:
    def __init__(self, max_listeners):
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.max = max_listeners
        self.addresses = set()

    def join(self, address):
        with self.lock:
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.addresses.add(address)

    def leave(self):
        with self.lock:
            self.current -= 1

    def stats(self):
        try:
            with open(SONG_FILE, encoding="utf-8") as f:
                song = f.read().strip()
        except OSError:
            song = ""
        with self.lock:
            return "%d,1,%d,%d,%d,%d,%s" % (self.current, self.peak, self.max,
                                            len(self.addresses), BITRATE, song)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        station = self.server.station
        if path == "/7.html":
            body = ("<html><body>%s</body></html>" % station.stats()).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "text/html; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        elif path in TONES:
            self.send_response(200)
            self.send_header("Content-Type", "audio/wav")
            self.send_header("icy-br", str(BITRATE))
            self.end_headers()
            samples = tone(TONES[path])
            step = int(RATE * CHUNK_SECONDS)
            station.join(self.client_address[0])
            try:
                self.wfile.write(wav_header())
                offset = 0
                while True:
                    self.wfile.write(samples[offset:offset + step])
                    offset = (offset + step) % RATE
                    time.sleep(CHUNK_SECONDS)
            except (BrokenPipeError, ConnectionResetError):
                pass
            finally:
                station.leave()
        else:
            self.send_error(404)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Radio station stand-in")
    parser.add_argument("port", nargs="?", type=int, default=8643)
    parser.add_argument("--max-listeners", type=int, default=32)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.max_listeners)
    print("radio station on http://localhost:%d/stream and /stream2, stats /7.html" % args.port, flush=True)
    server.serve_forever()
