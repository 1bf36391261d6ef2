#!/bin/bash
# Starts the backend stand-in (stubs/server.py) on port 443, once: makes its self-signed certificate
# and the JVM trust store under stubs/run/ the first time, then waits until it answers.
set -e
cd "$(dirname "$0")"
mkdir -p run
HOSTS="api.catalog-service.example api.catalog.example api.backend.example api.scanner-backend.example api.collector-backend.example"
if [ ! -s run/truststore.p12 ] || [ ! -s run/key.pem ]; then
  san=$(printf 'DNS:%s,' $HOSTS)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=api.catalog-service.example" \
    -addext "subjectAltName=${san%,}" -keyout run/key.pem -out run/cert.pem 2>/dev/null
  rm -f run/truststore.p12
  keytool -importcert -noprompt -alias stub-backend -file run/cert.pem -keystore run/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
up() {
  curl -s -o /dev/null --max-time 3 --cacert run/cert.pem --connect-to api.catalog-service.example:443:localhost:443 \
    "https://api.catalog-service.example/api/v1/auth/poll-status?email="
}
if up; then echo "backend stand-in already running"; exit 0; fi
nohup python3 -u server.py >> run/server.log 2>&1 &
echo $! > run/server.pid
for i in $(seq 100); do
  if up; then echo "backend stand-in running (pid $(cat run/server.pid)), log: stubs/run/server.log"; exit 0; fi
  kill -0 "$(cat run/server.pid)" 2>/dev/null || break
  sleep 0.2
done
echo "backend stand-in did not start; see stubs/run/server.log" >&2
tail -5 run/server.log >&2
exit 1
