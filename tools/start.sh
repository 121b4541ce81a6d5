#!/bin/bash
# The start: launches a launcher activity under Robolectric (the app's host), prints the texts its
# screen shows and saves target/screens/<Activity>.png; a screen that hands on is followed to the next.
# Usage: tools/start.sh [activity class] [agreed]   (agreed: the consent was given at an earlier start)
cd "$(dirname "$0")/.." || exit 2
exec mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false \
  -Dscreen="${1:-com.obtazo.adv.activity.AdvertisementActivity}" -Dagreed="$([ "$2" = agreed ] && echo true || echo false)" 2>&1 | grep -vE '^(WARNING|\[Robolectric\])'
