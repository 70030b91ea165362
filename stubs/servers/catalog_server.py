#!/usr/bin/env python3
"""Stand-in for the card-face catalog API and its image storage (not the real service).

Serves what CatalogRepository / HibankCatalogSource request, computed from a data file:
  GET /api/?resource=R&page=P&page_size=N[&search|productName=..][&issuer|city|ipName=..]
      -> {"code":200,"data":{"list":[...],"page","total","total_pages"}} in the field names the app parses
  GET /static/images/R/ID.png   -> a solid-colour placeholder PNG for the item (made on request)
  GET /?url=IMAGE_URL&w=W       -> the same placeholder W pixels wide (stands in for the thumbnail proxy)
Point the app at it with -Dcardface.catalog.url=http://127.0.0.1:PORT
"""
import argparse, hashlib, json, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# resource -> (id field, image field, name field, group field) as the app parses each list entry
FIELDS = {
    "face": ("id", "image", "description", "issuer"),
    "face_ctu": ("id", "filename", "title", "city"),
    "face_ctu_origin": ("productId", "productImagePath", "productName", "ipName"),
}
QUERY = {"search": "name", "productName": "name", "issuer": "group", "city": "group", "ipName": "group"}


def png(key, width):
    width = max(8, min(width, 960))
    height = width * 101 // 160
    rgb = hashlib.md5(key.encode()).digest()[:3]
    rows = (b"\0" + rgb * width) * height
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, ctype):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def image(self, path, width):
        parts = path.split("/")  # ["", "static", "images", resource, "ID.png"]
        if len(parts) == 5 and parts[3] in DATA and any(i["id"] + ".png" == parts[4] for i in DATA[parts[3]]):
            return self.send(200, png(parts[3] + "/" + parts[4], width), "image/png")
        self.send(404, b"not found", "text/plain")

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path.startswith("/static/images/"):
            return self.image(url.path, 160)
        if url.path == "/" and "url" in q:
            return self.image(urlparse(q["url"]).path, int(q.get("w", "320")))
        if url.path.rstrip("/") != "/api":
            return self.send(404, b"not found", "text/plain")
        res = q.get("resource", "")
        if res not in DATA:
            return self.answer({"code": 404, "msg": "未知资源"})
        items = [i for i in DATA[res] if all(
            v.lower() in i[QUERY[k]].lower() for k, v in q.items() if k in QUERY)]
        size = max(1, min(int(q.get("page_size", "24")), 100))
        pages = max(1, -(-len(items) // size))
        page = max(1, int(q.get("page", "1")))
        idk, imgk, namek, groupk = FIELDS[res]
        base = "http://" + self.headers.get("Host", "127.0.0.1")
        entries = [{idk: i["id"], namek: i["name"], imgk: f"{base}/static/images/{res}/{i['id']}.png",
                    groupk: {"native_name": i["group"]} if res == "face" else i["group"],
                    "source": i.get("source", "样例数据")} for i in items[(page - 1) * size:page * size]]
        self.answer({"code": 200, "msg": "ok",
                     "data": {"list": entries, "page": page, "total": len(items), "total_pages": pages}})

    def answer(self, obj):
        self.send(200, json.dumps(obj, ensure_ascii=False).encode(), "application/json; charset=utf-8")


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8767, help="0 picks a free port")
    ap.add_argument("--data", default="stubs/servers/catalog.json")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"catalog stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()
