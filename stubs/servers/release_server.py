#!/usr/bin/env python3
"""Stand-in for the project's release server (not the real one).

Serves what core/Updates.kt reads, computed on each request from a data file of releases
(a JSON list of {version, date, apk, body}):
  GET /releases            JSON list, newest first: version, date, body, html_url, download_url
  GET /releases/<version>  the release's page (its notes)
  GET /download/<apk>      the APK file a release names: a small zip generated from the release data
Start: python3 stubs/servers/release_server.py --port 8766 --data stubs/servers/releases.json
Point the app at it with -Dcardface.releases.url=http://127.0.0.1:8766/releases
(--port 0 picks a free port; the first line printed names the address).
"""
import argparse
import html
import io
import json
import re
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit


def version_key(v):
    return [int(m.group()) if (m := re.match(r"\d+", p)) else 0 for p in v.lstrip("vV").split(".")]


def load(path):
    with open(path, encoding="utf-8") as f:
        releases = json.load(f)
    return sorted(releases, key=lambda r: version_key(r["version"]), reverse=True)


def apk_bytes(release):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("AndroidManifest.xml",
                   f'<manifest package="com.melrotec.miuix.cardface" android:versionName="{release["version"]}"/>')
        z.writestr("assets/release-notes.md", release["body"])
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    data_path = None

    def send(self, status, body, ctype):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = unquote(urlsplit(self.path).path).rstrip("/")
        base = f"http://{self.headers.get('Host') or '127.0.0.1'}"
        releases = load(self.data_path)
        if path == "/releases":
            out = [{"version": r["version"], "date": r["date"], "body": r["body"],
                    "html_url": f"{base}/releases/{r['version']}",
                    "download_url": f"{base}/download/{r['apk']}"} for r in releases]
            return self.send(200, json.dumps(out, ensure_ascii=False), "application/json; charset=utf-8")
        for r in releases:
            if path == f"/releases/{r['version']}":
                page = f"<h1>v{html.escape(r['version'])}</h1><p>{html.escape(r['date'])}</p><pre>{html.escape(r['body'])}</pre>"
                return self.send(200, page, "text/html; charset=utf-8")
            if path == f"/download/{r['apk']}":
                return self.send(200, apk_bytes(r), "application/vnd.android.package-archive")
        self.send(404, "not found", "text/plain")


def main():
    ap = argparse.ArgumentParser(description="stand-in release server")
    ap.add_argument("--port", type=int, default=8766)
    ap.add_argument("--data", default="stubs/servers/releases.json")
    args = ap.parse_args()
    Handler.data_path = args.data
    load(args.data)  # fail at start on a bad data file
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"serving on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
