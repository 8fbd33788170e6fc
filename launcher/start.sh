#!/usr/bin/env bash
# Builds the suite (unless --no-build) and opens the Eclipse IDE with every Toad Extension bundle installed.
# Extra arguments are passed to Eclipse. TOADEXT_JDBC names the Oracle driver jar (default: the Oracle stand-in).
# The IDE is started again when it asks for a restart (exit code 23).
set -e
[ -z "$DISPLAY" ] && exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
cd "$(dirname "$0")/.."
root=$PWD
if [ "$1" = "--no-build" ]; then shift; else mvn -q -B install -DskipTests; fi
t=$root/launcher/target
p=$t/plugins
w=$t/wrap
rm -rf "$w" && mkdir -p "$w"

packages() { # the packages a jar holds classes of
	unzip -Z1 "$1" | grep '\.class$' | grep -v '^META-INF/' | sed 's|/[^/]*$||' | sort -u | tr / .
}
wrap() { # wrap NAME VERSION EXTRA-HEADERS JAR...: one bundle holding the jars on its Bundle-ClassPath
	local name=$1 version=$2 extra=$3; shift 3
	local dir=$w/$name exports cp
	mkdir -p "$dir/META-INF"
	for j in "$@"; do cp "$p/$j" "$dir/"; done
	cp=$(printf '%s,' "$@"); cp=${cp%,}
	exports=$(for j in "$@"; do packages "$p/$j"; done | sort -u | sed "s/\$/;version=\"$version\"/" | paste -sd, -)
	{
		echo "Manifest-Version: 1.0"
		echo "Bundle-ManifestVersion: 2"
		echo "Bundle-SymbolicName: $name"
		echo "Bundle-Version: $version"
		echo "Bundle-ClassPath: $cp"
		echo "Export-Package: $exports"
		[ -n "$extra" ] && echo "$extra"
	} | awk '{ print substr($0, 1, 70); for (i = 71; i <= length($0); i += 69) print " " substr($0, i, 69) }' > "$dir/META-INF/MANIFEST.MF"
	(cd "$dir" && jar cfm "$p/$name-$version.jar" META-INF/MANIFEST.MF "$@")
}
cd "$p"
wrap org.w3c.css.sac 1.3.0 "" xml-apis-ext-*.jar
wrap org.apache.commons.jxpath 1.3.0 "" commons-jxpath-*.jar
wrap org.apache.batik.css 1.17.0 "DynamicImport-Package: *" batik-css-*.jar batik-util-*.jar batik-constants-*.jar \
	batik-i18n-*.jar batik-shared-resources-*.jar xmlgraphics-commons-*.jar
cd "$root"

bundles=
for j in "$p"/*.jar; do
	case "$(basename "$j")" in commons-jxpath-*|xml-apis-ext-*|batik-*|xmlgraphics-*) continue ;; esac
	name=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	case "$name" in
	""|org.eclipse.osgi|org.eclipse.equinox.launcher|xstream|mxparser) continue ;;
	org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) level=@2:start ;;
	org.eclipse.core.runtime) level=@start ;;
	*) level= ;;
	esac
	bundles="$bundles,reference:file:$j$level"
done
rm -rf "$t/configuration"
mkdir -p "$t/configuration"
cat > "$t/configuration/config.ini" <<EOF
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area=file:$t/workspace
osgi.configuration.area=file:$t/configuration
EOF

echo "com.raldaro.toadext.oracle/driverPath=$root/stubs/oracle/target/ojdbc6.jar" > "$t/plugin_customization.ini"
jdbc=()
[ -n "$TOADEXT_JDBC" ] && jdbc=(-Dtoadext.jdbc="$TOADEXT_JDBC")
export PATH="$root/stubs/winreg:$PATH"
if [ -z "$TOADEXT_WINREG" ]; then
	[ -e "$t/winreg/registry.txt" ] || "$root"/stubs/winreg/mkhost "$t/winreg"
	export TOADEXT_WINREG=$t/winreg/registry.txt
fi
while :; do
	java -Djava.awt.headless=true "${jdbc[@]}" \
		-Dosgi.framework="file:$(ls "$p"/org.eclipse.osgi-*.jar)" -cp "$(ls "$p"/org.eclipse.equinox.launcher-*.jar)" \
		org.eclipse.equinox.launcher.Main -install "$t" -configuration "file:$t/configuration/" \
		-pluginCustomization "$t/plugin_customization.ini" -consoleLog -data "$t/workspace" "$@" && rc=0 || rc=$?
	[ "$rc" = 23 ] || exit "$rc"
done
