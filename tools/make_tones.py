#!/usr/bin/env python3
"""Writes the placeholder tracks of the six screens: one plain tone of a second per file,
8-bit mono WAV at 8000 Hz, into src/main/assets/<screen>/. Run from the repository root."""
import math
import os
import struct

RATE = 8000
SECONDS = 1.0
# Per screen: (file name, frequency in Hz); each screen its own notes.
TRACKS = {
	"Audio175915": [("tone1.wav", 262), ("tone2.wav", 330), ("tone3.wav", 392)],
	"Audio175916": [("tone1.wav", 294), ("tone2.wav", 370)],
	"Audio175917": [("tone1.wav", 330), ("tone2.wav", 415)],
	"Audio175918": [("tone1.wav", 349), ("tone2.wav", 440), ("tone3.wav", 523)],
	"Audio175919": [("tone1.wav", 392), ("tone2.wav", 494)],
	"Audio175921": [("tone1.wav", 440), ("tone2.wav", 554)],
}


def tone(frequency):
	count = int(RATE * SECONDS)
	fade = RATE // 50
	samples = bytearray()
	for n in range(count):
		level = min(1.0, n / fade, (count - 1 - n) / fade)
		samples.append(128 + int(100 * level * math.sin(2 * math.pi * frequency * n / RATE)))
	header = b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVE"
	header += b"fmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
	return header + b"data" + struct.pack("<I", len(samples)) + bytes(samples)


for folder, tracks in TRACKS.items():
	path = os.path.join("src", "main", "assets", folder)
	os.makedirs(path, exist_ok=True)
	for name, frequency in tracks:
		with open(os.path.join(path, name), "wb") as out:
			out.write(tone(frequency))
