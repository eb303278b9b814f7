# Local stand-in for the app's backend server: answers the app's POST endpoints
# (getvideo, getrandomvideo, searchvideo, setvideoviewdownload, ...) from data.json
# and serves placeholder media from ./media. Python 3 standard library only.
#
# Env: DUA_SERVER_PORT (default 8765, binds 127.0.0.1), DUA_FIREBASE_JSON (stand-in
# Realtime Database tree, token at users.token; default ../firebase.json),
# DUA_PAGE_SIZE (default 10), DUA_REPORTS_FILE (optional JSON-lines report log).
import json
import os
import random
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_DIR = os.path.join(HERE, "media")
PORT = int(os.environ.get("DUA_SERVER_PORT", "8765"))
PAGE_SIZE = max(1, int(os.environ.get("DUA_PAGE_SIZE", "10")))
FIREBASE_JSON = os.environ.get("DUA_FIREBASE_JSON", os.path.join(HERE, "..", "firebase.json"))
REPORTS_FILE = os.environ.get("DUA_REPORTS_FILE")
BASE_URL = "http://127.0.0.1:%d/" % PORT
CONTENT_TYPES = {".png": "image/png", ".mp4": "video/mp4"}

with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
with open(FIREBASE_JSON, encoding="utf-8") as f:
    TOKEN = json.load(f)["users"]["token"]

LOCK = threading.Lock()  # guards view/download counters and the report list
REPORTS = []


def media_url(name):
    return BASE_URL + "media/" + name


def video_item(v):
    return {"video_id": str(v["video_id"]), "video_disp_name": v["video_disp_name"],
            "video_thumbnail": media_url(v["video_thumbnail"]), "video_name": media_url(v["video_name"]),
            "user_view": str(v["user_view"]), "user_download": str(v["user_download"])}


def videos_of(category):
    with LOCK:
        return [video_item(v) for v in DATA["videos"] if v["category"] == category]


def paged(items, p):
    if p.get("pagination") != "yes":
        return items
    try:
        page = max(1, int(p.get("page_no", "1")))
    except ValueError:
        page = 1
    return items[(page - 1) * PAGE_SIZE:page * PAGE_SIZE]


def get_video(p):
    return 200, paged(videos_of(p.get("category_name", "")), p)


def get_random_video(p):
    items = videos_of(p.get("category_name", ""))
    if p.get("most_download") == "1":
        items.sort(key=lambda v: (-int(v["user_download"]), int(v["video_id"])))
    else:
        random.shuffle(items)
    return 200, paged(items, p)


def get_random_video_limit(p):
    items = videos_of(p.get("category_name", ""))
    return 200, random.sample(items, min(6, len(items)))


def search_video(p):
    needle = p.get("search_name", "").lower()
    return 200, [v for v in videos_of(p.get("category_name", "")) if needle in v["video_disp_name"].lower()]


def set_view_download(p):
    field = {"view": "user_view", "download": "user_download"}.get(p.get("action_status"))
    if field is None:
        return 400, "action_status must be view or download"
    with LOCK:
        for v in DATA["videos"]:
            if str(v["video_id"]) == p.get("video_id"):
                v[field] = int(v[field]) + 1
                return 200, [video_item(v)]
    return 404, "unknown video_id"


def set_report(p):
    if not p.get("video_id") or not p.get("report_description"):
        return 400, "video_id and report_description are required"
    report = {k: p.get(k, "") for k in ("video_id", "video_report", "report_description", "video_report_cat")}
    report["time"] = time.strftime("%Y-%m-%dT%H:%M:%S")
    with LOCK:
        REPORTS.append(report)
        if REPORTS_FILE:
            with open(REPORTS_FILE, "a", encoding="utf-8") as f:
                f.write(json.dumps(report) + "\n")
    return 200, [report]


def get_wallpaper(p):
    return 200, [{"image": media_url(i["image"])} for i in DATA["images"]
                 if i["category"] == p.get("category_name", "")]


def get_text_status(p):
    return 200, [{"text": t["text"]} for t in DATA["texts"] if t["category"] == p.get("category_name", "")]


def get_ads_app(p):
    return 200, [{"name": a["name"], "store_link": a["store_link"], "icon": media_url(a["icon"])}
                 for a in DATA["apps"]]


ENDPOINTS = {"getvideo": get_video, "getrandomvideo": get_random_video,
             "getrandomvideolimit": get_random_video_limit, "searchvideo": search_video,
             "setvideoviewdownload": set_view_download, "setvideoreport": set_report,
             "getwallpaper": get_wallpaper, "gettextstatus": get_text_status, "getadsapp": get_ads_app}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_body(self, status, ctype, body):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, data, error=None):
        obj = {"data": data}
        if error is not None:
            obj["error"] = error
        self.send_body(status, "application/json; charset=utf-8", json.dumps(obj).encode("utf-8"))

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path.startswith("/media/"):
            name = os.path.basename(path[len("/media/"):])
            full = os.path.join(MEDIA_DIR, name)
            ctype = CONTENT_TYPES.get(os.path.splitext(name)[1].lower())
            if name and ctype and os.path.isfile(full):
                with open(full, "rb") as f:
                    return self.send_body(200, ctype, f.read())
            return self.send_body(404, "text/plain", b"not found\n")
        self.send_json(404, [], "unknown endpoint")

    do_HEAD = do_GET

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace") if length else ""
        params = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        handler = ENDPOINTS.get(self.path.split("?", 1)[0].strip("/"))
        if handler is None:
            return self.send_json(404, [], "unknown endpoint")
        if params.get("secure_token_key") != TOKEN:
            return self.send_json(403, [], "invalid secure_token_key")
        status, result = handler(params)
        if status == 200:
            self.send_json(200, result)
        else:
            self.send_json(status, [], result)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("Dua stand-in backend listening on %s (token from %s)" % (BASE_URL, os.path.abspath(FIREBASE_JSON)),
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
