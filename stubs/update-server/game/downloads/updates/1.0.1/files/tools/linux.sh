#!/bin/sh
# Stand-in update file: a tool that 1.0.1 ships outside Windows only.
echo tool
