#!/bin/sh
# Stand-in for MeldeRia's release site: the release list that `melderia.updateUrl` points at, and the file it lists.
# Writes releases.properties for FILE (its SHA-256 computed) into DIR and serves DIR on 127.0.0.1:PORT.
# Usage: release-site.sh FILE VERSION [PLATFORM=linux] [PORT=8765] [DIR=/tmp/melderia-release-site]
set -e
file=$1 version=$2 platform=${3:-linux} port=${4:-8765} dir=${5:-/tmp/melderia-release-site}
if [ ! -f "$file" ] || [ -z "$version" ]; then
  echo "usage: $0 FILE VERSION [PLATFORM] [PORT] [DIR]" >&2
  exit 2
fi
mkdir -p "$dir"
name=$(basename "$file")
cp "$file" "$dir/$name"
sum=$(sha256sum "$file" | cut -d ' ' -f 1)
# The file's URL is relative: the app resolves it against the list's own URL.
printf 'version=%s\n%s.url=%s\n%s.sha256=%s\n' "$version" "$platform" "$name" "$platform" "$sum" > "$dir/releases.properties"
echo "Start MeldeRia with -Dmelderia.updateUrl=http://127.0.0.1:$port/releases.properties"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
