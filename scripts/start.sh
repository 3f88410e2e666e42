#!/usr/bin/env bash
# Starts the app under Robolectric, as the launcher (no argument) or as tapped links (each argument
# in turn), and prints what came of it: see src/test/java/com/privario/app/StartApp.java.
cd "$(dirname "$0")/.." && mvn -B -q test -Dtest=StartApp -Dlink="$*" -Dsurefire.failIfNoSpecifiedTests=false
