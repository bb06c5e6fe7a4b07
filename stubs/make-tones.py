#!/usr/bin/env python3
"""Stand-in track host's content: writes the placeholder tracks that the playlist's arrays name
(two seconds each of a plain tone, or of silence, as 8 kHz 8-bit mono WAV) into this folder."""
import math, os, wave

here = os.path.dirname(os.path.abspath(__file__))
for name, hertz in (("tone-a.wav", 440), ("tone-e.wav", 659), ("silence.wav", 0)):
    with wave.open(os.path.join(here, name), "wb") as out:
        out.setnchannels(1)
        out.setsampwidth(1)
        out.setframerate(8000)
        out.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * hertz * i / 8000)) for i in range(16000)))
