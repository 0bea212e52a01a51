#!/bin/sh
# Stand-in for the game: only records that it was started.
echo "game started $(date)" >> launched.txt
