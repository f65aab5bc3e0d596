#!/usr/bin/env bash
# Starts the program under Robolectric: the Application, then the launcher screen (or SCREEN), presses the given ids
# in the screen shown (a screen a press starts is shown), prints what it shows and saves target/screens/<Screen>.png.
# usage: ./start.sh [SCREEN] [--action A] [--data URI] [--extra k=v]... [--click id]...
set -euo pipefail
cd "$(dirname "$0")"
screen=; action=; data=; extras=; clicks=
while [ $# -gt 0 ]; do
  case "$1" in
    --action) action=$2; shift 2 ;;
    --data) data=$2; shift 2 ;;
    --extra) extras="${extras:+$extras;}$2"; shift 2 ;;
    --click) clicks="${clicks:+$clicks,}$2"; shift 2 ;;
    *) screen=$1; shift ;;
  esac
done
# one run, in a process of its own (a plain `test` runs it once per surefire execution of the pom)
mvn -B -q test-compile surefire:test@fresh-process -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
  -Dscreen="$screen" -Daction="$action" -Ddata="$data" -Dextras="$extras" -Dclicks="$clicks" \
  -Dsurefire.printSummary=false 2>&1 | grep -vE '^\[(INFO|WARNING)\]|^WARNING: |^android-prep|^nothing matches overlay|^\[Robolectric\] WARN|^\[0m' || true
