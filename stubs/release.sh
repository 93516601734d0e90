#!/bin/sh
# Stand-in for the update server's content: lays out in DIR what it serves for
# release VERSION, DIR/launcher/versao.xml and the zip it names, which holds
# dist<VERSION>/App.jar built from App.java. Serve DIR with any HTTP file server.
set -e
dir=$1 versao=$2
stubs=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
mkdir -p "$dir/launcher" "$work/classes" "$work/dist$versao"
javac -d "$work/classes" "$stubs/App.java"
jar cfe "$work/dist$versao/App.jar" App -C "$work/classes" .
(cd "$work" && jar cfM "app$versao.zip" "dist$versao")
mv "$work/app$versao.zip" "$dir/launcher/"
cat > "$dir/launcher/versao.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<versao>
    <versao>$versao</versao>
    <caminho>http://www.launcher.example/app$versao.zip</caminho>
</versao>
XML
rm -rf "$work"
