#!/usr/bin/env bash
# Starts the test Redis servers on 127.0.0.1, each only if it is not already answering, with no persistence:
# standalone 6379, standalone with password 6380, sentinel 26379 (master mymaster), cluster 7000-7002.
set -e
dir=${TMPDIR:-/tmp}/layering-cache-redis
mkdir -p "$dir"
up() { redis-cli -p "$1" ping 2>&1 | grep -q -e PONG -e NOAUTH; }
start() {
    p=$1; shift
    up "$p" && return
    "$@" --port "$p" --bind 127.0.0.1 --dir "$dir" --save "" --appendonly no --daemonize yes --logfile "$dir/$p.log"
    for i in $(seq 50); do up "$p" && return; sleep 0.2; done
    echo "redis on $p did not start" >&2; return 1
}
start 6379 redis-server
start 6380 redis-server --requirepass secret
up 26379 || echo 'sentinel monitor mymaster 127.0.0.1 6379 1' > "$dir/sentinel.conf"
start 26379 redis-sentinel "$dir/sentinel.conf"
for p in 7000 7001 7002; do
    up $p || rm -f "$dir/nodes-$p.conf"
    start $p redis-server --cluster-enabled yes --cluster-config-file "nodes-$p.conf"
done
ok() { redis-cli -p 7000 cluster info | grep -q cluster_state:ok; }
ok || redis-cli --cluster create 127.0.0.1:7000 127.0.0.1:7001 127.0.0.1:7002 --cluster-replicas 0 --cluster-yes >/dev/null
for i in $(seq 50); do ok && exit 0; sleep 0.2; done
echo "redis cluster is not ok" >&2; exit 1
