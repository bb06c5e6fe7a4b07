#!/usr/bin/env bash
# Stand-in track host: serves this folder's placeholder tracks over HTTP on localhost:8000.
cd "$(dirname "$0")" && exec python3 -m http.server 8000 --bind 127.0.0.1
