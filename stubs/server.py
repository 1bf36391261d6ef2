#!/usr/bin/env python3
"""Stand-in for the app's backend servers, which cannot be had here.

One HTTPS server (port 443 of this machine) answers the paths the app calls on
  api.catalog-service.example    the Retrofit API (MilitariaApi.kt): auth by e-mail code or magic link,
                                 awards and catalogue pages, vault, telemetry, submissions, analyze,
                                 billing (always tier FREE, never paid), trading-card uploads
  api.catalog.example            the OTA catalogue download (ShowroomData.syncOtaCatalogNow)
  api.backend.example            the staging of scan results (auto-scan-ingest, upload-image, submit)
  api.scanner-backend.example    the AI proxy: a plain stand-in for the vision model, whose answer is
                                 computed from the request (candidates in the prompt, image bytes)
  api.collector-backend.example  the cost log of AI calls
The JVM is pointed here by stubs/hosts (-Djdk.net.hosts.file) and the self-signed certificate that
stubs/start.sh makes under stubs/run/ (-Djavax.net.ssl.trustStore). State is kept in memory and
saved to stubs/run/state.json; the catalogue is read from src/main/assets/catalog_149.json.
Mails (login codes, magic links) are printed to stdout. Tests read the server through
/__stub/mail?email=X and /__stub/state on api.catalog-service.example; POST /__stub/review plays the
editors' review of a submission.
Standard library only: python3 stubs/server.py (stubs/start.sh starts it in the background).
"""
import base64
import hashlib
import json
import math
import os
import re
import secrets
import ssl
import sys
import threading
import time
import traceback
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)
RUN = os.path.join(HERE, "run")
UPLOADS = os.path.join(RUN, "uploads")
STATE_FILE = os.path.join(RUN, "state.json")
CATALOG_FILE = os.path.join(ROOT, "src", "main", "assets", "catalog_149.json")
DRAWABLES = os.path.join(ROOT, "src", "main", "res", "drawable-nodpi")

API = "api.catalog-service.example"
OTA = "api.catalog.example"
STAGING = "api.backend.example"
PROXY = "api.scanner-backend.example"
COSTS = "api.collector-backend.example"

FREE_SCANS = 3
VAULT_LIMIT = 3
CODE_TTL = 600  # seconds a mailed code or magic link stays valid

LOCK = threading.RLock()
S = {
    "seq": {}, "collectors": {}, "logins": {}, "email_changes": {}, "mails": [],
    "vault": {}, "telemetry": [], "submissions": [], "uploads": [], "costs": [],
    "checkouts": [], "portals": [], "scans": {}, "cards": [], "analyses": [], "ai_answers": [],
}


class Fail(Exception):
    def __init__(self, code, detail):
        super().__init__(detail)
        self.code, self.detail = code, detail


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def next_id(kind):
    S["seq"][kind] = S["seq"].get(kind, 0) + 1
    return S["seq"][kind]


def load_state():
    if os.path.exists(STATE_FILE):
        with open(STATE_FILE, encoding="utf-8") as f:
            S.update(json.load(f))


def save_state():
    tmp = STATE_FILE + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(S, f, ensure_ascii=False)
    os.replace(tmp, STATE_FILE)


def field(body, name):
    """A JSON field by its snake_case name, or by its camelCase name."""
    if name in body:
        return body[name]
    head, *rest = name.split("_")
    return body.get(head + "".join(p.title() for p in rest))


# ── catalogue ──────────────────────────────────────────────────────────────────────────────────
_catalog = {"mtime": "unread", "awards": []}


def catalog():
    """The awards of the data file, read again whenever the file changes; empty if it is missing."""
    try:
        mtime = os.stat(CATALOG_FILE).st_mtime
    except OSError:
        mtime = None
    if mtime != _catalog["mtime"]:
        awards = []
        if mtime is not None:
            try:
                with open(CATALOG_FILE, encoding="utf-8") as f:
                    awards = json.load(f)
            except ValueError as e:
                print(f"catalogue {CATALOG_FILE} unreadable: {e}", flush=True)
        _catalog.update(mtime=mtime, awards=sorted(awards, key=lambda a: a.get("id", 0)))
        print(f"catalogue: {len(awards)} awards from {CATALOG_FILE}", flush=True)
    return _catalog["awards"]


def all_variants(a):
    seen, out = set(), []
    for v in list(a.get("variants") or []) + [v for g in a.get("maker_groups") or [] for v in g.get("variants") or []]:
        key = v.get("id") or id(v)
        if key not in seen:
            seen.add(key)
            out.append(v)
    return out


def search_text(a):
    parts = [a.get(k) or "" for k in ("name", "name_de", "name_en", "category", "category_de", "category_en", "search_text")]
    parts += [g.get("name") or "" for g in a.get("maker_groups") or []]
    parts += [v.get("maker_name") or "" for v in all_variants(a)]
    return " ".join(parts).lower()


def filter_awards(q, category):
    out = catalog()
    if category:
        c = category.strip().lower()
        out = [a for a in out if any(c in (a.get(k) or "").lower() for k in ("category", "category_de", "category_en"))]
    if q:
        words = q.lower().split()
        out = [a for a in out if all(w in search_text(a) for w in words)]
    return out


def localized(a, lang):
    if lang not in ("de", "en"):
        return a
    a = dict(a)
    for k in ("name", "category", "institution_date", "description"):
        if a.get(f"{k}_{lang}"):
            a[k] = a[f"{k}_{lang}"]
    return a


def summary(a):
    keep = ("id", "name", "category", "institution_date", "image_url_front", "image_url", "name_de", "name_en",
            "category_de", "category_en", "valuation", "search_text", "updated_at")
    s = {k: a[k] for k in keep if k in a}
    variants = all_variants(a)
    makers = a.get("maker_groups") or []
    s["makers_count"] = len(makers) if makers else len({v.get("maker_name") for v in variants if v.get("maker_name")})
    s["variants_count"] = len(variants)
    s["orig_variants_count"] = sum(1 for v in variants if v.get("is_original", True))
    s["fake_variants_count"] = s["variants_count"] - s["orig_variants_count"]
    s["is_summary"] = True
    return s


def int_param(q, name, default=None):
    v = q.get(name)
    if v in (None, ""):
        return default
    try:
        return int(v)
    except ValueError:
        raise Fail(422, f"{name} must be an integer")


# ── collectors, codes, mails ───────────────────────────────────────────────────────────────────
def collector_by_email(email):
    e = (email or "").strip().lower()
    return next((c for c in S["collectors"].values() if c["email"].lower() == e), None) if e else None


def collector_by_token(token):
    return next((c for c in S["collectors"].values() if token and c.get("access_token") == token), None)


def new_collector(email):
    cid = "M/26-%04d" % (100 + next_id("collector"))
    c = {"collector_id": cid, "email": email.strip(), "access_token": None, "created_at": now_iso()}
    S["collectors"][cid] = c
    return c


def session_fields(c):
    return {
        "collector_id": c["collector_id"], "email": c["email"], "access_token": c["access_token"],
        "subscription_tier": "FREE", "subscription_status": "inactive", "subscription_expires_at": None,
        "free_scans_remaining": scans_left(c["collector_id"]),
    }


def send_mail(to, subject, code, magic_link=None):
    S["mails"].append({"to": to, "subject": subject, "code": code, "magic_link": magic_link, "sent_at": now_iso()})
    lines = [f"=== MAIL to {to}", f"Subject: {subject}", f"Your code: {code}"]
    if magic_link:
        lines.append(f"Or open this link to sign in: {magic_link}")
    print("\n".join(lines + ["==="]), flush=True)


def check_email(email):
    email = (email or "").strip()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise Fail(422, "A valid e-mail address is required")
    return email


def verify_login(login):
    login.update(verified=True, code=None)
    c = S["collectors"][login["collector_id"]]
    if not c.get("access_token"):
        c["access_token"] = secrets.token_urlsafe(24)
    return c


def bearer(h):
    auth = h.headers.get("Authorization") or ""
    return auth[7:].strip() if auth.lower().startswith("bearer ") else None


def caller(h, collector_id=None):
    """The collector of the Bearer token, if one is sent (the app sends none before login)."""
    token = bearer(h)
    if token is None:
        return None
    c = collector_by_token(token)
    if c is None:
        raise Fail(401, "Invalid or expired access token")
    if collector_id and collector_id != c["collector_id"]:
        raise Fail(403, "The access token belongs to another collector")
    return c


# ── auth ───────────────────────────────────────────────────────────────────────────────────────
def request_otp(h, body):
    email = check_email(body.get("email"))
    c = collector_by_email(email) or new_collector(email)
    code = "%06d" % secrets.randbelow(1000000)
    token = secrets.token_urlsafe(16)
    S["logins"][email.lower()] = {"collector_id": c["collector_id"], "code": code, "magic_token": token,
                                  "expires": time.time() + CODE_TTL, "verified": False,
                                  "source": body.get("source")}
    send_mail(email, "Your sign-in code", code, f"https://{API}/api/v1/auth/magic?token={token}")
    return 200, {"status": "sent", "email": email, "collector_id": c["collector_id"]}


def verify_otp(h, body):
    email = (body.get("email") or "").strip()
    login = S["logins"].get(email.lower())
    if not login or not login.get("code"):
        raise Fail(400, "The code was already used" if login else "No code was requested for this e-mail")
    if time.time() > login["expires"]:
        raise Fail(400, "The code has expired")
    if (body.get("code") or "").strip() != login["code"]:
        raise Fail(400, "Invalid code")
    c = verify_login(login)
    c["device_info"], c["app_version"] = field(body, "device_info"), field(body, "app_version")
    return 200, {"status": "ok", "collector_profile": None, **session_fields(c)}


def magic_link(h, body):
    token = h.q.get("token") or ""
    login = next((l for l in S["logins"].values() if token and l.get("magic_token") == token), None)
    if not login or time.time() > login["expires"]:
        return 400, page("Link invalid", "This sign-in link is invalid or has expired. Request a new code in the app.")
    c = verify_login(login)
    login["magic_token"] = None
    return 200, page("Signed in", f"The e-mail address {c['email']} is confirmed. You can go back to the app.")


def poll_status(h, body):
    email = (h.q.get("email") or "").strip()
    login = S["logins"].get(email.lower())
    if not login:
        return 200, {"verified": False, "status": "unknown", "email": email or None}
    if not login["verified"]:
        return 200, {"verified": False, "status": "pending", "email": email}
    return 200, {"verified": True, "status": "verified", **session_fields(S["collectors"][login["collector_id"]])}


def request_email_change(h, body):
    cid = field(body, "collector_id")
    c = S["collectors"].get(cid)
    caller(h, cid)
    if not c or c["email"].lower() != (field(body, "current_email") or "").strip().lower():
        raise Fail(404, "No collector with this id and e-mail")
    new = check_email(field(body, "new_email"))
    other = collector_by_email(new)
    if other and other is not c:
        raise Fail(409, "This e-mail address is already in use")
    code = "%06d" % secrets.randbelow(1000000)
    S["email_changes"][cid] = {"new_email": new, "code": code, "expires": time.time() + CODE_TTL}
    send_mail(new, "Confirm your new e-mail address", code)
    return 200, {"status": "sent", "email": new, "collector_id": cid, "detail": "Code sent to the new address"}


def confirm_email_change(h, body):
    cid = field(body, "collector_id")
    caller(h, cid)
    change = S["email_changes"].get(cid)
    new = (field(body, "new_email") or "").strip()
    if not change or change["new_email"].lower() != new.lower():
        raise Fail(400, "No change to this address was requested")
    if time.time() > change["expires"]:
        raise Fail(400, "The code has expired")
    if (body.get("code") or "").strip() != change["code"]:
        raise Fail(400, "Invalid code")
    c = S["collectors"][cid]
    old = c["email"]
    c["email"] = change["new_email"]
    S["logins"].pop(old.lower(), None)
    del S["email_changes"][cid]
    return 200, {"status": "ok", "email": c["email"], "collector_id": cid, "detail": "E-mail address changed"}


def collector_login(h, body):
    ident = (body.get("identifier") or "").strip()
    c = S["collectors"].get(ident) or collector_by_email(ident)
    code = (field(body, "access_code") or "").strip()
    login = S["logins"].get(c["email"].lower()) if c else None
    if c and login and login.get("code") == code and time.time() <= login["expires"]:
        verify_login(login)
    elif not c or not code or code != c.get("access_token"):
        raise Fail(401, "Unknown collector or wrong access code")
    return 200, {"status": "ok", "collector_profile": None, **session_fields(c)}


# ── awards ─────────────────────────────────────────────────────────────────────────────────────
def awards_list(h, body):
    found = filter_awards(h.q.get("q"), h.q.get("category"))
    start = int_param(h.q, "cursor", 0) + int_param(h.q, "skip", 0)
    return 200, found[start:start + int_param(h.q, "limit", 500)]


def awards_catalog(h, body):
    found = filter_awards(h.q.get("q"), h.q.get("category"))
    start, limit = int_param(h.q, "cursor", 0), int_param(h.q, "limit", 25)
    page_items = found[start:start + limit]
    as_summary = (h.q.get("summary") or "").lower() in ("true", "1")
    items = [localized(summary(a) if as_summary else a, h.q.get("lang")) for a in page_items]
    more = start + limit < len(found)
    etag = hashlib.sha1(json.dumps([a.get("id") for a in found]).encode() + str(_catalog["mtime"]).encode()).hexdigest()[:16]
    return 200, {"items": items, "total": len(found), "limit": limit,
                 "next_cursor": start + limit if more else None, "has_more": more, "etag": etag}


def award_detail(h, body, award_id):
    a = next((a for a in catalog() if a.get("id") == int(award_id)), None)
    if a is None:
        raise Fail(404, "Award not found")
    return 200, a


def static_image(h, body, name):
    base = os.path.splitext(os.path.basename(name))[0].lower()
    if os.path.isdir(DRAWABLES):
        for f in os.listdir(DRAWABLES):
            if os.path.splitext(f)[0].lower() == base:
                with open(os.path.join(DRAWABLES, f), "rb") as fh:
                    return 200, (fh.read(), "image/webp" if f.endswith(".webp") else "image/png" if f.endswith(".png") else "image/jpeg")
    raise Fail(404, "Image not found")


# ── vault, telemetry ───────────────────────────────────────────────────────────────────────────
VAULT_FIELDS = ("award_id", "variant_id", "maker_slug", "catalog_no", "image_url", "variant_name", "condition",
                "purchase_price_eur", "notes", "added_at")


def vault_put(cid, item):
    award_id = field(item, "award_id")
    if not isinstance(award_id, int):
        raise Fail(422, "award_id is required")
    items = S["vault"].setdefault(cid, [])
    old = next((i for i in items if i["award_id"] == award_id and i.get("variant_id") == field(item, "variant_id")), None)
    if old is None:
        old = {"id": next_id("vault"), "collector_id": cid}
        items.insert(0, old)
    old.update({k: field(item, k) for k in VAULT_FIELDS})
    old["condition"] = old["condition"] or "worn"
    old["added_at"] = old["added_at"] or now_iso()[:10]
    return old


def vault_sync(h, body):
    cid = field(body, "collector_id")
    if not cid:
        raise Fail(422, "collector_id is required")
    caller(h, cid)
    for item in body.get("items") or []:
        vault_put(cid, item)
    return 200, S["vault"].get(cid, [])


def vault_upsert(h, body):
    cid = field(body, "collector_id")
    if not cid:
        raise Fail(422, "collector_id is required")
    caller(h, cid)
    return 200, vault_put(cid, body)


def vault_delete(h, body, award_id):
    cid = h.q.get("collector_id")
    if not cid:
        raise Fail(422, "collector_id is required")
    caller(h, cid)
    variant = int_param(h.q, "variant_id")
    items = S["vault"].get(cid, [])
    gone = [i for i in items if i["award_id"] == int(award_id) and (variant is None or i.get("variant_id") == variant)]
    if not gone:
        raise Fail(404, "No such vault item")
    S["vault"][cid] = [i for i in items if i not in gone]
    return 200, {"status": "deleted", "id": gone[0]["id"]}


def telemetry(h, body):
    cid, event = field(body, "collector_id"), field(body, "event_type")
    if not cid or not event:
        raise Fail(422, "collector_id and event_type are required")
    caller(h, cid)
    row = {"id": next_id("telemetry"), "received_at": now_iso(), **body}
    S["telemetry"].append(row)
    return 200, {"status": "ok", "id": row["id"]}


# ── billing (always FREE; nothing here makes anyone paid) ──────────────────────────────────────
def scans_left(key):
    return max(0, FREE_SCANS - S["scans"].get(key, 0))


def billing_key(h, cid, email):
    c = S["collectors"].get(cid) if cid else collector_by_email(email)
    caller(h, c["collector_id"] if c else cid)
    return c, (c["collector_id"] if c else cid or (f"email:{email.strip().lower()}" if email else None))


def billing_status(h, body):
    c, key = billing_key(h, h.q.get("collector_id"), h.q.get("email"))
    return 200, {"status": "ok", "collector_id": c["collector_id"] if c else h.q.get("collector_id") or "",
                 "email": c["email"] if c else h.q.get("email") or "", "subscription_tier": "FREE",
                 "subscription_status": "inactive", "subscription_expires_at": None,
                 "free_scans_remaining": scans_left(key) if key else FREE_SCANS,
                 "free_sample_award_id": 1, "vault_limit": VAULT_LIMIT}


def consume_scan(h, body):
    c, key = billing_key(h, field(body, "collector_id"), body.get("email"))
    if not key:
        raise Fail(422, "email or collector_id is required")
    allowed = scans_left(key) > 0
    if allowed:
        S["scans"][key] = S["scans"].get(key, 0) + 1
    return 200, {"status": "ok" if allowed else "limit_reached", "allowed": allowed,
                 "subscription_tier": "FREE", "free_scans_remaining": scans_left(key)}


def checkout_session(h, body):
    if not field(body, "plan_id"):
        raise Fail(422, "plan_id is required")
    caller(h, field(body, "collector_id"))
    sid = "cs_" + secrets.token_hex(8)
    S["checkouts"].append({"session_id": sid, "created_at": now_iso(), "paid": False, **body})
    return 200, {"status": "ok", "checkout_url": f"https://{API}/billing/checkout/{sid}", "session_id": sid}


def portal_session(h, body):
    caller(h, field(body, "collector_id"))
    pid = "ps_" + secrets.token_hex(8)
    S["portals"].append({"portal_id": pid, "created_at": now_iso(), **body})
    return 200, {"status": "ok", "portal_url": f"https://{API}/billing/portal/{pid}", "detail": None}


def checkout_page(h, body, sid):
    s = next((s for s in S["checkouts"] if s["session_id"] == sid), None)
    if s is None:
        return 404, page("Checkout", "No such checkout session.")
    back = field(s, "cancel_url")
    return 200, page("Checkout", "Payments cannot be made on this server. Nothing was charged and the "
                     "account stays on the FREE plan." + (f' <a href="{back}">Back</a>' if back else ""))


def portal_page(h, body, pid):
    s = next((s for s in S["portals"] if s["portal_id"] == pid), None)
    if s is None:
        return 404, page("Subscription", "No such portal session.")
    return 200, page("Subscription", "Plan: FREE. There is no active subscription to manage.")


# ── scan analysis: the model stand-in and the simple analyzer ──────────────────────────────────
def entropy(data):
    if not data:
        return 0.0
    counts = [0] * 256
    for b in data:
        counts[b] += 1
    n = len(data)
    return -sum(c / n * math.log2(c / n) for c in counts if c)


def parse_multipart(h):
    ctype = h.headers.get("Content-Type") or ""
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        raise Fail(422, "multipart/form-data with a boundary is expected")
    parts = {}
    for chunk in h.raw.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        fname = re.search(rb'filename="([^"]*)"', head)
        parts[name.group(1).decode() if name else ""] = (fname.group(1).decode() if fname else None,
                                                        data[:-2] if data.endswith(b"\r\n") else data)
    return parts


def analyze(h, body):
    files = [v for v in parse_multipart(h).values() if v[0] is not None and v[1]]
    if not files:
        raise Fail(422, "An image file is required")
    data = files[0][1]
    d, e = hashlib.sha256(data).digest(), entropy(data)
    score = round(min(0.99, 0.25 + 0.7 * e / 8), 2)

    def pick(i, labels):
        return {"label": labels[d[i] % len(labels)], "confidence": round(min(0.99, 0.4 + 0.5 * e / 8 + d[i + 8] / 2550), 2)}
    row = {"status": "ok",
           "predictions": {"pin_type": pick(0, ["needle pin", "flat pin", "wide pin", "screw back"]),
                           "material_patina": pick(1, ["tombak", "zinc", "nickel silver", "brass", "cupal"]),
                           "engraving": pick(2, ["maker mark", "unmarked", "LDO number", "RZM code"])},
           "overall_authenticity_score": score,
           "recommendation": "Consistent with an original; confirm the maker mark." if score >= 0.75 else
           "Details unclear; take sharper photos of reverse and hallmark." if score >= 0.5 else
           "Not enough detail to judge; retake the photo."}
    S["analyses"].append({"at": now_iso(), "bytes": len(data), "score": score})
    return 200, row


CANDIDATE = re.compile(r"^\s*(\d+): (.+?) — (.*)$")


def split_names(s):
    """'German name (English name)' -> (German, English); the English part ends the text in brackets."""
    if s.endswith(")"):
        depth = 0
        for i in range(len(s) - 1, -1, -1):
            depth += {")": 1, "(": -1}.get(s[i], 0)
            if depth == 0:
                return s[:i].strip(), s[i + 1:-1].strip()
    return s, s


def gemini_proxy(h, body):
    model = h.q.get("model")
    parts = [p for c in body.get("contents") or [] for p in c.get("parts") or []] if isinstance(body, dict) else []
    if not model or not parts:
        return 400, {"error": {"code": 400, "status": "INVALID_ARGUMENT", "message": "model and contents are required"}}
    texts = [p["text"] for p in parts if isinstance(p.get("text"), str)]
    prompt = texts[0] if texts else ""
    german = "Write all text strings in German" in prompt
    candidates, seen = [], set()
    for line in prompt.splitlines():
        m = CANDIDATE.match(line)
        if m and m.group(1) not in seen:
            seen.add(m.group(1))
            de, en = split_names(m.group(2))
            makers = re.search(r"Makers: (.+)$", m.group(3))
            candidates.append({"id": int(m.group(1)), "de": de, "en": en,
                               "makers": makers.group(1).split("/") if makers else []})
    images, slot = [], None
    for p in parts:
        if isinstance(p.get("text"), str):
            m = re.match(r"Photo Slot \[(\w+)", p["text"])
            slot = m.group(1) if m else slot
        inline = p.get("inline_data") or p.get("inlineData")
        if inline:
            try:
                data = base64.b64decode(inline.get("data") or "", validate=False)
            except ValueError:
                return 400, {"error": {"code": 400, "status": "INVALID_ARGUMENT", "message": "image data is not base64"}}
            images.append((slot or f"image{len(images) + 1}", data))
    if not images:
        return 400, {"error": {"code": 400, "status": "INVALID_ARGUMENT", "message": "no image in the request"}}

    # The pick of the candidate is a function of all image bytes; confidence and slot checks follow
    # from the images' size and byte entropy (sharp, detailed photos compress badly, flat ones well).
    digest = hashlib.sha256(b"".join(d for _, d in images)).digest()
    main = images[0][1]
    e_main = entropy(main)
    slot_e = {s: entropy(d) for s, d in images}
    confidence = round(min(0.99, 0.30 + 0.45 * e_main / 8 + 0.12 * min(1.0, len(main) / 150000) + 0.04 * (len(images) - 1)), 2)
    award = candidates[int.from_bytes(digest[:8], "big") % len(candidates)] if candidates and e_main >= 1.0 else None
    if award is None:
        confidence = round(min(confidence, 0.2), 2)
    maker = award["makers"][digest[8] % len(award["makers"])] if award and award["makers"] else ""
    ref = maker or (award and (award["de"] if german else award["en"])) or ("Referenz" if german else "reference")
    statuses, findings, warnings = {}, {}, []
    for s, e in slot_e.items():
        st = "PASS" if e >= 6.5 else "WARN" if e >= 4.0 else "FAIL"
        kb = round(len(dict(images)[s]) / 1024, 1)
        statuses[s] = st
        if st == "PASS":
            findings[s] = (f"Entspricht {ref}: Details klar erkennbar ({kb} KB, {e:.1f} bit/Byte)." if german
                           else f"Matches {ref}: details clearly visible ({kb} KB, {e:.1f} bit/byte).")
        else:
            findings[s] = (f"Entspricht NICHT {ref}: Details {'unscharf' if st == 'WARN' else 'nicht erkennbar'} ({kb} KB, {e:.1f} bit/Byte)."
                           if german else
                           f"Does NOT match {ref}: details {'blurred' if st == 'WARN' else 'not visible'} ({kb} KB, {e:.1f} bit/byte).")
            warnings.append(f"{s}: {findings[s]}")
    fails = sum(1 for st in statuses.values() if st == "FAIL")
    verdict = "COUNTERFEIT" if fails >= 2 else "SUSPICIOUS" if warnings else "AUTHENTIC"
    name = (award["de"] if german else award["en"]) if award else ""
    answer = {
        "matched_id": award["id"] if award else None,
        "confidence": confidence,
        "item_name": name,
        "detected_manufacturer": maker,
        "authenticity_verdict": verdict,
        "discrepancy_warnings": warnings,
        "maker_checkpoints": ([f"Punze von {ref} mit der Referenz vergleichen", f"Nadelbock und Nadelhaken von {ref} prüfen"]
                              if german else [f"Compare the hallmark of {ref} with the reference",
                                              f"Check hinge and catch of {ref}"]) if award else [],
        "detected_features": ([f"{len(images)} Perspektive(n) ausgewertet", f"Bilddaten {round(sum(len(d) for _, d in images) / 1024, 1)} KB",
                               f"Entropie Vorderseite {e_main:.2f} bit/Byte"] if german else
                              [f"{len(images)} perspective(s) analysed", f"Image data {round(sum(len(d) for _, d in images) / 1024, 1)} KB",
                               f"Obverse entropy {e_main:.2f} bit/byte"]),
        "reasoning": ((f"Motiv der Referenz {award['id']} ({name}) zugeordnet, Urteil aus {len(images)} Perspektive(n)." if german else
                       f"Motif assigned to reference {award['id']} ({name}); verdict from {len(images)} perspective(s).") if award else
                      ("Kein Referenzstück erkennbar." if german else "No reference item recognisable.")),
        "slot_findings": findings,
        "slot_statuses": statuses,
    }
    text = json.dumps(answer, ensure_ascii=False)
    prompt_tokens = sum(len(t) for t in texts) // 4 + 258 * len(images)
    S["ai_answers"].append({"at": now_iso(), "model": model, "candidates": len(candidates),
                            "slots": [s for s, _ in images], "answer": answer})
    return 200, {"candidates": [{"content": {"role": "model", "parts": [{"text": text}]}, "finishReason": "STOP", "index": 0}],
                 "usageMetadata": {"promptTokenCount": prompt_tokens, "candidatesTokenCount": len(text) // 4,
                                   "totalTokenCount": prompt_tokens + len(text) // 4},
                 "modelVersion": model}


def cost_log(h, body):
    if not field(body, "model_name"):
        raise Fail(422, "model_name is required")
    row = {"id": next_id("cost"), "received_at": now_iso(), **body}
    S["costs"].append(row)
    return 200, {"status": "ok", "id": row["id"]}


# ── staging of scan results and "my submissions" ──────────────────────────────────────────────
def store_upload(data, filename):
    os.makedirs(UPLOADS, exist_ok=True)
    ext = os.path.splitext(filename or "")[1].lower() or ".jpg"
    # Not a bare number: the app looks an image's file name up as a drawable, and Android reads "162" as id 162.
    name = f"upload_{next_id('upload')}{ext if re.fullmatch(r'[.][a-z0-9]{1,5}', ext) else '.jpg'}"
    with open(os.path.join(UPLOADS, name), "wb") as f:
        f.write(data)
    url = f"https://{STAGING}/static/uploads/{name}"
    S["uploads"].append({"url": url, "bytes": len(data), "at": now_iso()})
    return url


def b64_upload(value, label):
    if not value:
        return None
    try:
        return store_upload(base64.b64decode(re.sub(r"\s", "", value), validate=True), f"{label}.jpg")
    except ValueError:
        raise Fail(422, f"{label} is not base64")


def add_submission(row):
    row = {"id": next_id("submission"), "status": "PENDING", "created_at": now_iso(), **row}
    S["submissions"].append(row)
    return 200, {"status": "ok", "id": row["id"]}


def auto_scan_ingest(h, body):
    if not field(body, "collector_id") or not field(body, "award_name"):
        raise Fail(422, "collector_id and award_name are required")
    kept = {k: v for k, v in body.items() if not k.endswith("_b64")}
    return add_submission({
        "user_id": field(body, "collector_id"), "user_alias": None,
        "raw_image_front": b64_upload(field(body, "image_front_b64"), "front"),
        "raw_image_back": b64_upload(field(body, "image_back_b64"), "back"),
        "raw_image_hallmark": b64_upload(field(body, "image_hallmark_b64"), "hallmark"),
        "suggested_name": field(body, "award_name"), "suggested_category": body.get("category"),
        "user_notes": f"[{field(body, 'authenticity_verdict') or ''}] {field(body, 'detected_manufacturer') or ''}. {body.get('reasoning') or ''}"[:500],
        "ai_confidence_score": body.get("confidence"), "target_award_id": field(body, "matched_award_id"),
        "source": "auto-scan-ingest", "payload": kept})


def upload_image(h, body):
    files = [v for v in parse_multipart(h).values() if v[1]]
    if not files:
        raise Fail(422, "A file is required")
    return 200, {"status": "ok", "url": store_upload(files[0][1], files[0][0])}


def submit(h, body):
    if not field(body, "user_id") or not field(body, "raw_image_front"):
        raise Fail(422, "user_id and raw_image_front are required")
    keys = ("user_id", "user_alias", "suggested_name", "suggested_category", "user_notes", "raw_image_front",
            "raw_image_back", "raw_image_hallmark")
    return add_submission({**{k: field(body, k) for k in keys}, "source": "submit"})


MY_FIELDS = ("id", "user_id", "user_alias", "status", "raw_image_front", "raw_image_back", "curated_image_front",
             "curated_image_back", "suggested_name", "suggested_category", "user_notes", "ai_confidence_score",
             "target_award_id", "rejection_reason", "created_at")


def my_submissions(h, body):
    cid = h.q.get("collector_id")
    if not cid:
        raise Fail(422, "collector_id is required")
    caller(h, cid)
    mine = [s for s in reversed(S["submissions"]) if s.get("user_id") == cid]
    return 200, [{k: s.get(k) for k in MY_FIELDS} for s in mine[:int_param(h.q, "limit", 50)]]


def uploaded_file(h, body, name):
    path = os.path.join(UPLOADS, os.path.basename(name))
    if not os.path.isfile(path):
        raise Fail(404, "No such upload")
    with open(path, "rb") as f:
        return 200, (f.read(), "image/png" if name.endswith(".png") else "image/jpeg")


# ── trading cards of the collection tab ────────────────────────────────────────────────────────
CARD_FIELDS = ("card_id", "card_name", "set", "number", "rarity", "image_url", "reverse_image_url", "types",
               "price_reverse", "price_holo", "grading", "latest_price", "notes")


def tcg_card(h, body):
    if bearer(h) is None:
        raise Fail(401, "Sign in first")
    c = caller(h)
    if not field(body, "card_id"):
        raise Fail(422, "card_id is required")
    row = {"id": next_id("card"), "collector_id": c["collector_id"], "added_at": now_iso(),
           **{k: field(body, k) for k in CARD_FIELDS}}
    S["cards"].append(row)
    return 200, {"status": "ok", "id": row["id"]}


# ── introspection for tests ────────────────────────────────────────────────────────────────────
def stub_mail(h, body):
    email = (h.q.get("email") or "").strip().lower()
    mail = next((m for m in reversed(S["mails"]) if m["to"].lower() == email), None)
    if mail is None:
        raise Fail(404, "No mail to this address")
    return 200, mail


def stub_state(h, body):
    return 200, S


def stub_review(h, body):
    """The editors' review of a submission: sets its status, target award and rejection reason."""
    row = next((s for s in S["submissions"] if s["id"] == field(body, "id")), None)
    if row is None:
        raise Fail(404, "No such submission")
    row.update({k: body[k] for k in ("status", "target_award_id", "rejection_reason") if k in body})
    return 200, row


def page(title, text):
    return f"<!doctype html><html><head><meta charset='utf-8'><title>{title}</title></head><body><h1>{title}</h1><p>{text}</p></body></html>"


ROUTES = [
    ("POST", (API,), r"/api/v1/auth/request-otp", request_otp),
    ("POST", (API,), r"/api/v1/auth/verify-otp", verify_otp),
    ("GET", (API,), r"/api/v1/auth/poll-status", poll_status),
    ("GET", (API,), r"/api/v1/auth/magic", magic_link),
    ("POST", (API,), r"/api/v1/auth/request-email-change", request_email_change),
    ("POST", (API,), r"/api/v1/auth/confirm-email-change", confirm_email_change),
    ("POST", (API,), r"/api/v1/collector/login", collector_login),
    ("GET", (API, OTA), r"/api/v1/awards", awards_list),
    ("GET", (API,), r"/api/v1/awards/catalog", awards_catalog),
    ("GET", (API, OTA), r"/api/v1/awards/(\d+)", award_detail),
    ("GET", (API,), r"/static/images/(.+)", static_image),
    ("POST", (API,), r"/api/v1/vault/sync", vault_sync),
    ("PUT", (API,), r"/api/v1/vault/items", vault_upsert),
    ("DELETE", (API,), r"/api/v1/vault/items/(\d+)", vault_delete),
    ("POST", (API,), r"/api/v1/telemetry/track", telemetry),
    ("GET", (API,), r"/api/v1/submissions/my", my_submissions),
    ("POST", (API,), r"/api/v1/analyze", analyze),
    ("GET", (API,), r"/api/v1/billing/status", billing_status),
    ("POST", (API,), r"/api/v1/billing/consume-scan", consume_scan),
    ("POST", (API,), r"/api/v1/billing/create-checkout-session", checkout_session),
    ("POST", (API,), r"/api/v1/billing/create-portal-session", portal_session),
    ("GET", (API,), r"/billing/checkout/(\w+)", checkout_page),
    ("GET", (API,), r"/billing/portal/(\w+)", portal_page),
    ("POST", (API,), r"/api/v1/tcg/cards", tcg_card),
    ("GET", (API,), r"/__stub/mail", stub_mail),
    ("GET", (API,), r"/__stub/state", stub_state),
    ("POST", (API,), r"/__stub/review", stub_review),
    ("POST", (STAGING,), r"/api/v1/submissions/auto-scan-ingest", auto_scan_ingest),
    ("POST", (STAGING,), r"/api/v1/submissions/upload-image", upload_image),
    ("POST", (STAGING,), r"/api/v1/submissions/submit", submit),
    ("GET", (STAGING,), r"/static/uploads/([\w.]+)", uploaded_file),
    ("POST", (PROXY,), r"/api/v1/scanner/gemini-proxy", gemini_proxy),
    ("POST", (COSTS,), r"/api/v1/costs/log", cost_log),
]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    timeout = 120

    def setup(self):
        super().setup()
        self.connection.do_handshake()

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.host = (self.headers.get("Host") or "").split(":")[0].lower()
        self.raw = self.read_body()
        try:
            for m, hosts, pattern, fn in ROUTES:
                match = re.fullmatch(pattern, url.path)
                if m == method and self.host in hosts and match:
                    ctype = (self.headers.get("Content-Type") or "").lower()
                    body = {}
                    if self.raw and "json" in ctype:
                        try:
                            body = json.loads(self.raw)
                        except ValueError:
                            raise Fail(400, "Body is not valid JSON")
                    if not isinstance(body, dict):
                        raise Fail(422, "A JSON object is expected")
                    with LOCK:
                        status, result = fn(self, body, *match.groups())
                        if method != "GET" or fn is magic_link:
                            save_state()
                    return self.reply(status, result)
            known = any(re.fullmatch(p, url.path) and self.host in hs for _, hs, p, _ in ROUTES)
            self.reply(405 if known else 404, {"detail": "Method Not Allowed" if known else "Not Found"})
        except Fail as f:
            self.reply(f.code, {"status": "error", "detail": f.detail})
        except Exception:
            traceback.print_exc()
            self.reply(500, {"status": "error", "detail": "Internal error"})

    def reply(self, status, result):
        if isinstance(result, tuple):
            data, ctype = result
        elif isinstance(result, str):
            data, ctype = result.encode(), "text/html; charset=utf-8"
        else:
            data, ctype = json.dumps(result, ensure_ascii=False).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s %s\n" % (self.log_date_time_string(), getattr(self, "host", "-"), fmt % args))
        sys.stdout.flush()


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, addr, context):
        super().__init__(addr, Handler)
        self.context = context

    def get_request(self):
        sock, addr = super().get_request()
        # The handshake runs in the request's own thread, so a slow client does not stall the rest.
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), addr

    def handle_error(self, request, client_address):
        print(f"connection from {client_address[0]} failed: {sys.exc_info()[1]}", flush=True)


def main():
    os.makedirs(RUN, exist_ok=True)
    load_state()
    catalog()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    ctx.set_alpn_protocols(["http/1.1"])
    server = Server(("localhost", int(os.environ.get("STUB_PORT", "443"))), ctx)
    print(f"backend stand-in listening on https://localhost:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
