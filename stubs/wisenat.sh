#!/bin/sh
# Stand-in for the NAT gateway script run over SSH (norvalio.portal.natscript):
#   wisenat.sh add|del '<gateway>' '<nat address>' '<inner address>'   |   wisenat.sh list
# Instead of programming a firewall it keeps the rules, one "gateway nat inner" line each, in
# ${WISENAT_RULES:-$HOME/wisenat.rules}. Exit status 0 on success, 1 on a bad call or a missing rule.
rules="${WISENAT_RULES:-$HOME/wisenat.rules}"
touch "$rules" || exit 1
case "$1" in
  add)
    [ $# -eq 4 ] || { echo "usage: $0 add|del gateway nat inner" >&2; exit 1; }
    grep -qxF "$2 $3 $4" "$rules" || echo "$2 $3 $4" >> "$rules"
    echo "added $3 -> $4 on $2" ;;
  del)
    [ $# -eq 4 ] || { echo "usage: $0 add|del gateway nat inner" >&2; exit 1; }
    grep -qxF "$2 $3 $4" "$rules" || { echo "no rule $3 -> $4 on $2" >&2; exit 1; }
    grep -vxF "$2 $3 $4" "$rules" > "$rules.tmp"; mv "$rules.tmp" "$rules"
    echo "deleted $3 -> $4 on $2" ;;
  list) cat "$rules" ;;
  *) echo "usage: $0 add|del gateway nat inner | list" >&2; exit 1 ;;
esac
