#!/bin/bash
# android-prep.sh: run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# (<aar files dir>/main: compile-scope AARs, <aar files dir>/all: also the test-scope ones).
#  1. unzips every AAR into <work dir>/<groupId.artifactId>/
#  2. links app res + main AARs' res with Debian's aapt (v1) or aapt2 against framework-res.apk (API 29):
#     writes R.java (app package + one per AAR package, final ids) and resources.ap_ (what Robolectric loads)
#  3. copies each main AAR's classes.jar (+ libs/*.jar) into target/classes, each test-only AAR's into
#     target/test-classes (Maven puts no AAR on a class path, and system-scoped deps cannot point into target/:
#     Maven 3 resolves all dependencies of the build before its first plugin runs)
#  Before linking it also removes what the -I framework lacks: framework attrs newer than it (android:lStar, API 31;
#  put back into R.java after linking, see below) and @android:color/system_* (API 31; replaced by a grey).
# Needs bash, unzip, sed, grep, perl, md5sum, aapt / aapt2 (Debian package aapt), android-framework-res, and javap +
# ANDROID_ALL_JAR (the android-all jar; its android.R$attr gives the ids of the removed attrs) when attrs were removed.
# Usage: android-prep.sh <aapt|aapt2> <AndroidManifest.xml> <app res dir> <aar files dir> <work dir>
#                        <classes dir> <test-classes dir> <R.java out dir> <resources.ap_ out> [<assets dir>]
# ANDROID_FRAMEWORK_RES (default Debian's API 29 framework-res.apk) is the -I; an android-all jar works too (README.md).
# ANDROID_ALL_JAR: android-all jar of the SDK the tests run (pom.xml passes android.all.version's from ~/.m2).
set -euo pipefail
TOOL=$1; MANIFEST=$2; APPRES=$3; AARFILES=$4; WORK=$5; CLASSES=$6; TESTCLASSES=$7; GEN=$8; OUT=$9; ASSETS=${10:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARGS=(); if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then AARGS=(-A "$ASSETS"); fi
# R sources are written to $GEN.new and copied to $GEN only where they changed, so an unchanged build recompiles nothing
DEST=$GEN; GEN=$DEST.new
rm -rf "$GEN"; mkdir -p "$WORK" "$CLASSES" "$TESTCLASSES" "$GEN" "$DEST" "$(dirname "$OUT")"

RES=(); PKGS=(); MAINAARS=(); TESTAARS=()
for f in "$AARFILES"/all/*.aar; do
  n=$(basename "$f" .aar); d="$WORK/$n"
  if [ ! -f "$d/AndroidManifest.xml" ] || [ "$f" -nt "$d/AndroidManifest.xml" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"; touch "$d/AndroidManifest.xml"
  fi
  if [ ! -f "$AARFILES/main/$n.aar" ]; then TESTAARS+=("$d"); continue; fi
  MAINAARS+=("$d")
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=("$d/res"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")${EXTRA_PACKAGES:+:$EXTRA_PACKAGES}
rm -f "$OUT"

# <macro> (material >= 1.9) is newer than Debian's aapt and aapt2: inline each @macro/NAME and drop the definitions
for r in "${RES[@]}"; do
  grep -rlq '<macro ' "$r" --include='*.xml' || continue
  script=$(mktemp)
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$r" --include='*.xml' \
    | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s\x01@macro/\1\\b\x01\2\x01g#' > "$script"
  grep -rlE '@macro/|<macro ' "$r" --include='*.xml' | xargs -r sed -i -E -f "$script" -e '/<macro name="[^"]+">[^<]*<\/macro>/d'
  rm -f "$script"
done

# Framework attributes newer than the -I framework (android:lStar, API 31: androidx.core >= 1.7 declares it in
# <declare-styleable name="ColorStateListItem">) stop both tools ("unable to find attribute android:lStar").
# Drop every use of such an attribute from the AAR res (idempotent); the ones removed from a declare-styleable are
# recorded in <aar dir>/.newer-framework-attrs ("styleable attr") and put back into R.java after linking.
FWATTRS=$(aapt dump resources "$FRAMEWORK" | sed -nE 's#^ *spec resource 0x[0-9a-f]+ android:attr/([^:]+):.*#\1#p' | sort -u)
[ -n "$FWATTRS" ] || { echo "android-prep: no attrs read from $FRAMEWORK" >&2; exit 1; }
FWCOLORS=$(aapt dump resources "$FRAMEWORK" | sed -nE 's#^ *spec resource 0x[0-9a-f]+ android:color/([^:]+):.*#\1#p' | sort -u)
for r in "${RES[@]}"; do
  used=$(find "$r" -name '*.xml' -print0 | xargs -0 -r perl -0777 -ne \
    's/<!--.*?-->//gs; print "$1\n" while /(?:name="|\s)android:(\w+)=?"/g' | sort -u)
  # @android:color/system_* (API 31 dynamic colors, material >= 1.6 in color-v31/values-v31): a fixed grey instead
  ucol=$(grep -rhoE '@android:color/[A-Za-z0-9_]+' "$r" --include='*.xml' | sed 's#@android:color/##' | sort -u | comm -23 - <(echo "$FWCOLORS") | paste -sd'|' || true)
  if [ -n "$ucol" ]; then
    echo "android-prep: $(basename "$(dirname "$r")"): @android:color/{$(echo "$ucol" | cut -c1-60)...} -> #ff808080"
    grep -rlE "@android:color/($ucol)\b" "$r" --include='*.xml' | xargs -r sed -i -E "s#@android:color/($ucol)\b#\#ff808080#g"
  fi
  newer=$(comm -23 <(echo "$used") <(echo "$FWATTRS") | grep . | paste -sd'|' || true)
  [ -n "$newer" ] || continue
  echo "android-prep: $(basename "$(dirname "$r")"): dropping android:{$newer} (not in $(basename "$FRAMEWORK"))"
  grep -rlE "android:($newer)\b" "$r" --include='*.xml' | NEWER=$newer REC="$(dirname "$r")/.newer-framework-attrs" \
    xargs -r perl -0777 -i -pe '
      BEGIN { $u = $ENV{NEWER}; open(REC, ">>", $ENV{REC}) or die "$ENV{REC}: $!" }
      s{(<declare-styleable\s+name="([^"]+)"[^>]*>)(.*?)(</declare-styleable>)}{
        my ($o, $s, $b, $c) = ($1, $2, $3, $4); $s =~ tr/./_/;
        $b =~ s{\s*<attr\b[^>]*\bname="android:($u)"[^>]*/>}{print REC "$s $1\n"; ""}ge; "$o$b$c" }gse;
      s{\s*<item\b[^>]*\bname="android:($u)"[^>]*>[^<]*</item>}{}g;
      s{\s+android:($u)="[^"]*"}{}g;'
done

if [ "$TOOL" = aapt ]; then
  # aapt v1 does not understand some aapt2-era constructs found in AAR res: rewrite them in place (idempotent).
  for r in "${RES[@]}"; do
    find "$r" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
    # pre-declare every @+id so forward references (@id/x used before @+id/x in a layout) resolve
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$r" --include='*.xml' | sed 's#@+id/##' | sort -u || true)
    have=$(grep -rhoE '<item (type="id" name="[^"]+"|name="[^"]+" type="id")' "$r"/values* 2>/dev/null | grep -oE 'name="[^"]+"' | cut -d'"' -f2 | sort -u || true)
    ids=$(comm -23 <(echo "$ids") <(echo "$have") | grep . || true)
    if [ -n "$ids" ]; then
      mkdir -p "$r/values"
      { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
        for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done
        echo '</resources>'; } > "$r/values/zz_aapt1_ids.xml"
    fi
  done
  SARGS=(); for r in "${RES[@]}"; do SARGS+=(-S "$r"); done
  # the first -S wins on conflicts: app res first
  aapt package -f -m --auto-add-overlay -J "$GEN" -M "$MANIFEST" -S "$APPRES" "${SARGS[@]}" \
    --extra-packages "$EXTRA" -I "$FRAMEWORK" "${AARGS[@]}" -F "$OUT"
elif [ "$TOOL" = aapt2 ]; then
  FLAT=$(dirname "$OUT")/aapt2-flat; rm -rf "$FLAT"; mkdir -p "$FLAT"
  RARGS=()
  for r in "${RES[@]}"; do
    n=$(basename "$(dirname "$r")")
    aapt2 compile --dir "$r" -o "$FLAT/$n.zip"
    RARGS+=(-R "$FLAT/$n.zip")
  done
  aapt2 compile --dir "$APPRES" -o "$FLAT/app.zip"
  # later -R overlays win on conflicts: app res last
  aapt2 link -o "$OUT" -I "$FRAMEWORK" --manifest "$MANIFEST" --java "$GEN" --auto-add-overlay \
    "${RARGS[@]}" -R "$FLAT/app.zip" --extra-packages "$EXTRA" "${AARGS[@]}"
else
  echo "unknown tool $TOOL" >&2; exit 2
fi
# Put the dropped framework attrs back into every R.java: R.styleable.S gets the attr's real id (from android-all's
# android.R$attr: the framework Robolectric runs has it), inserted so the array stays sorted, the index constants
# after it shift by one, and S_android_X is added. AAR classes read these R fields at run time (NoSuchFieldError).
REC=$(for r in "${RES[@]}"; do f=$(dirname "$r")/.newer-framework-attrs; if [ -f "$f" ]; then cat "$f"; fi; done | sort -u)
if [ -n "$REC" ]; then
  [ -f "${ANDROID_ALL_JAR:-}" ] || { echo "android-prep: set ANDROID_ALL_JAR (needed for the ids of: $REC)" >&2; exit 1; }
  IDS=$(javap -cp "$ANDROID_ALL_JAR" -constants 'android.R$attr' | sed -nE 's/.* int ([A-Za-z0-9_]+) = ([0-9]+);/\1 \2/p')
  SPEC=$(while read -r s x; do id=$(awk -v x="$x" '$1 == x {print $2}' <<<"$IDS")
    [ -n "$id" ] || { echo "android-prep: android:$x not in android.R\$attr of $ANDROID_ALL_JAR" >&2; exit 1; }
    echo "$s $x $id"; done <<<"$REC")
  find "$GEN" -name R.java -print0 | SPEC=$SPEC xargs -0 -r perl -0777 -i -pe '
    BEGIN { @spec = map { [split] } grep { /\S/ } split /\n/, $ENV{SPEC} }
    sub put { my ($s, $x, $pos, $arr, $h, $t, $rest) = @_;
      $rest =~ s/(\bint\s+\Q$s\E_\w+\s*=\s*)(\d+)/$1 . ($2 >= $pos ? $2 + 1 : $2)/ge;
      return "$h $arr $t\n        public static final int ${s}_android_$x = $pos;$rest" }
    for my $sp (@spec) {
      my ($s, $x, $id) = @$sp;
      next if /\bint\s+${s}_android_${x}\s*=/ or !/\bint\[\]\s+\Q$s\E\s*=\s*\{([^\}]*)\}/;
      my @ids = map { hex } ($1 =~ /0x([0-9a-fA-F]+)/g);
      my $pos = grep { $_ < $id } @ids;
      splice @ids, $pos, 0, $id;
      my $arr = join(", ", map { sprintf "0x%08x", $_ } @ids);
      s!(\bint\[\]\s+\Q$s\E\s*=\s*\{)[^\}]*(\}\s*;)(.*?)(?=\bint\[\]\s|\z)!put($s, $x, $pos, $arr, $1, $2, $3)!se;
    }'
  echo "android-prep: R.java: put back $(echo "$SPEC" | awk '{printf "%s.android_%s=0x%08x ", $1, $2, $3}')"
fi
# R ids are compile-time constants: when they change, test classes compiled earlier hold stale ids and the
# compiler's incremental check does not notice (main classes are recompiled since R.java is one of their sources)
STAMP="$WORK/.r-stamp"; NEW=$(find "$GEN" -name R.java -print0 | sort -z | xargs -0 cat | md5sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" != "$NEW" ]; then echo "android-prep: R ids changed, clearing $TESTCLASSES"; rm -rf "$TESTCLASSES"; mkdir -p "$TESTCLASSES"; fi
echo "$NEW" > "$STAMP"
(cd "$GEN" && find . -type f) | while read -r f; do
  cmp -s "$GEN/$f" "$DEST/$f" || { mkdir -p "$(dirname "$DEST/$f")"; cp "$GEN/$f" "$DEST/$f"; }; done
(cd "$DEST" && find . -type f) | while read -r f; do [ -f "$GEN/$f" ] || rm -f "$DEST/$f"; done
rm -rf "$GEN"

# classes.jar (+ libs/*.jar) of each AAR join the module's own classes: javac, kotlinc and surefire all have
# target/classes (main AARs) or target/test-classes (test-only AARs) on their class path
for d in "${MAINAARS[@]}"; do for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$CLASSES"; fi; done; done
for d in "${TESTAARS[@]}"; do for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$TESTCLASSES"; fi; done; done
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$TESTCLASSES/META-INF/MANIFEST.MF"

echo "android-prep: ${#MAINAARS[@]} main AARs -> $CLASSES, ${#TESTAARS[@]} test AARs -> $TESTCLASSES; $TOOL linked $(( ${#RES[@]} + 1 )) res dirs -> $OUT, R.java for app + ${#PKGS[@]} packages"
