#!/bin/sh
# Stand-in for the start script of the HA node manager (an outside program that cannot be had
# here): runs ./ha_node from this folder.
cd "$(dirname "$0")" || exit 1
./ha_node
