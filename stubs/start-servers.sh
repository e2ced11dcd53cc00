#!/usr/bin/env bash
# Starts every outside server the service talks to, all on 127.0.0.1, in the background:
#   real ones (Debian/Maven): MariaDB 3306, ZooKeeper 2181, WebDAV (apache2 + mod_dav_fs) 9090,
#   GreenMail SMTP 3025 / IMAP 3143 (its REST API 18025), Prometheus 8111 fed by node-exporter 9100 (textfile), sshd 2222;
#   stand-ins (run.py): cloud OS 18001, HPC portal 18002, WiseDisk 18003, 3DE router 18004,
#   storage quota 18005, master data 18006, WiseBoard 18007, WeChat API 18008, approval gateway WS 3000.
# Idempotent: installs what is missing, starts what does not answer yet, then waits for every port.
# Work files (configs, data, logs) go to $STUBS_WORK (default /tmp/norvalio-stubs).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
W=${STUBS_WORK:-/tmp/norvalio-stubs}
GREENMAIL_VERSION=1.6.15
mkdir -p "$W"/{logs,dav,apache,textfile,prometheus,zookeeper,ssh,greenmail}

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
bg() { local name=$1; shift; setsid nohup "$@" >>"$W/logs/$name.log" 2>&1 < /dev/null & }

# ---- packages ----------------------------------------------------------------------------
PKGS="mariadb-server mariadb-client zookeeperd apache2 prometheus prometheus-node-exporter openssh-server"
missing=$(for p in $PKGS; do [ "$(dpkg-query -W -f='${db:Status-Status}' "$p" 2>/dev/null)" = installed ] || echo "$p"; done)
if [ -n "$missing" ]; then
  echo "installing:" $missing
  # keep the packages' own services from starting during install; this script starts them its own way
  own_policy=0
  if [ ! -e /usr/sbin/policy-rc.d ]; then printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; own_policy=1; fi
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing > "$W/logs/apt.log"
  if [ $own_policy = 1 ]; then rm -f /usr/sbin/policy-rc.d; fi
fi
JAR="$W/greenmail/greenmail-standalone-$GREENMAIL_VERSION.jar"
[ -f "$JAR" ] || (cd "$W" && mvn -B -q dependency:copy -Dartifact="com.icegreen:greenmail-standalone:$GREENMAIL_VERSION" \
  -DoutputDirectory="$W/greenmail" > "$W/logs/mvn-greenmail.log" 2>&1)

# ---- MariaDB: databases norvalio and dataClassified, user norvalio/norvalio -------------------
DB="$W/mysql"
if ! up 3306; then
  [ -d "$DB/mysql" ] || mariadb-install-db --no-defaults --user=mysql --datadir="$DB" > "$W/logs/mariadb-install.log"
  mkdir -p "$W/mysql-run"; chown -R mysql:mysql "$DB" "$W/mysql-run"
  bg mariadb mariadbd --no-defaults --user=mysql --datadir="$DB" --socket="$W/mysql-run/mysqld.sock" \
    --pid-file="$W/mysql-run/mysqld.pid" --bind-address=127.0.0.1 --port=3306 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci --max-connections=500
fi

# ---- ZooKeeper ------------------------------------------------------------------------------
if ! up 2181; then
  cat > "$W/zookeeper/zoo.cfg" <<EOF
tickTime=2000
dataDir=$W/zookeeper/data
clientPort=2181
clientPortAddress=127.0.0.1
admin.enableServer=false
4lw.commands.whitelist=ruok,srvr
EOF
  bg zookeeper java -cp /etc/zookeeper/conf:/usr/share/java/zookeeper.jar \
    org.apache.zookeeper.server.quorum.QuorumPeerMain "$W/zookeeper/zoo.cfg"
fi

# ---- WebDAV: apache2 + mod_dav_fs (dead properties such as classification, userlock are kept) -----
if ! up 9090; then
  M=/usr/lib/apache2/modules
  cat > "$W/apache/httpd.conf" <<EOF
ServerName 127.0.0.1
Listen 127.0.0.1:9090
PidFile $W/apache/httpd.pid
Mutex file:$W/apache default
ErrorLog $W/logs/apache-error.log
LoadModule mpm_event_module $M/mod_mpm_event.so
LoadModule authz_core_module $M/mod_authz_core.so
LoadModule dav_module $M/mod_dav.so
LoadModule dav_fs_module $M/mod_dav_fs.so
LoadModule mime_module $M/mod_mime.so
LoadModule sed_module $M/mod_sed.so
TypesConfig /etc/mime.types
User www-data
Group www-data
DocumentRoot $W/dav
DavLockDB $W/apache/davlock
LimitRequestBody 0
LogFormat "%{%Y-%m-%d}t %{%H:%M:%S}t %a \"%{Authorization}i\" %m %>s \"%U\"" wisedisk
CustomLog $W/apache/dav-access.log wisedisk
<Directory "$W/dav">
  Dav On
  Options None
  AllowOverride None
  Require all granted
  # mod_dav_fs has no live displayname (the net-disk's clients read it): PROPFIND answers get one, the last href segment
  <If "%{REQUEST_METHOD} == 'PROPFIND'">
    SetOutputFilter Sed
    OutputSed "/<D:href>/{h;s!.*<D:href>!!;s!/*</D:href>.*!!;s!.*/!!;x;}"
    OutputSed "/^<D:prop>\$/{G;s!\n\(.*\)!<D:displayname>\1</D:displayname>!;}"
  </If>
</Directory>
EOF
  chown www-data:www-data "$W/dav" "$W/apache"
  apache2 -f "$W/apache/httpd.conf" -k start
fi

# ---- GreenMail: SMTP 3025, IMAP 3143, any user/password accepted ---------------------------------
up 3025 && up 3143 && up 18025 || bg greenmail java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap \
  -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled \
  -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=18025 -jar "$JAR"

# ---- Prometheus 8111, scraping node-exporter 9100's textfile collector ---------------------------
[ -f "$W/textfile/hpc.prom" ] || cat > "$W/textfile/hpc.prom" <<'EOF'
# Series of the local HPC cluster as its exporters would publish them; edit this file to change them.
# HELP scc_node Node state of the HPC cluster: cpus, assigned_ncpus, available_ncpus per node.
# TYPE scc_node gauge
scc_node{cluster="hpc",name="cn001",state="ALLOC",type="cpus"} 64
scc_node{cluster="hpc",name="cn001",state="ALLOC",type="assigned_ncpus"} 48
scc_node{cluster="hpc",name="cn001",state="ALLOC",type="available_ncpus"} 16
scc_node{cluster="hpc",name="cn002",state="IDLE",type="cpus"} 64
scc_node{cluster="hpc",name="cn002",state="IDLE",type="assigned_ncpus"} 0
scc_node{cluster="hpc",name="cn002",state="IDLE",type="available_ncpus"} 64
scc_node{cluster="hpc",name="fat01",state="ALLOC",type="cpus"} 128
scc_node{cluster="hpc",name="fat01",state="ALLOC",type="assigned_ncpus"} 128
scc_node{cluster="hpc",name="fat01",state="ALLOC",type="available_ncpus"} 0
scc_node{cluster="hpc",name="gpu01",state="DOWN",type="cpus"} 32
scc_node{cluster="hpc",name="gpu01",state="DOWN",type="assigned_ncpus"} 0
scc_node{cluster="hpc",name="gpu01",state="DOWN",type="available_ncpus"} 32
# HELP pbs_cpus_utilization CPU utilization of running jobs.
# TYPE pbs_cpus_utilization gauge
pbs_cpus_utilization{c_jobstatus="R",c_jobname="job1"} 92
pbs_cpus_utilization{c_jobstatus="R",c_jobname="job2"} 75
# HELP pbs_job_queue_time Seconds queued of waiting jobs.
# TYPE pbs_job_queue_time gauge
pbs_job_queue_time{q_jobstatus="Q",q_jobname="job3"} 120
# HELP pbs_mem_utilization Memory utilization of running jobs.
# TYPE pbs_mem_utilization gauge
pbs_mem_utilization{m_jobstatus="R"} 40
pbs_mem_utilization{m_jobstatus="R",m_jobname="job2"} 60
EOF
up 9100 || bg node-exporter prometheus-node-exporter --web.listen-address=127.0.0.1:9100 \
  --collector.disable-defaults --collector.textfile --collector.textfile.directory="$W/textfile"
if ! up 8111; then
  cat > "$W/prometheus/prometheus.yml" <<'EOF'
global:
  scrape_interval: 5s
scrape_configs:
  - job_name: hpc
    static_configs:
      - targets: ['127.0.0.1:9100']
EOF
  bg prometheus prometheus --config.file="$W/prometheus/prometheus.yml" --storage.tsdb.path="$W/prometheus/data" \
    --web.listen-address=127.0.0.1:8111
fi

# ---- SSH 2222: user wisenat/wisenat runs the stand-in NAT script /usr/local/bin/wisenat.sh ---------
install -m 755 "$HERE/wisenat.sh" /usr/local/bin/wisenat.sh
id wisenat >/dev/null 2>&1 || useradd -m -d /var/lib/wisenat -s /bin/sh wisenat
echo 'wisenat:wisenat' | chpasswd
[ -f /var/lib/wisenat/wisenat.rules ] || install -o wisenat -g wisenat -m 644 /dev/null /var/lib/wisenat/wisenat.rules
if ! up 2222; then
  for t in rsa ed25519; do [ -f "$W/ssh/host_$t" ] || ssh-keygen -q -N '' -t $t -f "$W/ssh/host_$t"; done
  cat > "$W/ssh/sshd_config" <<EOF
Port 2222
ListenAddress 127.0.0.1
HostKey $W/ssh/host_ed25519
HostKey $W/ssh/host_rsa
PidFile $W/ssh/sshd.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
PermitRootLogin no
AllowUsers wisenat
EOF
  mkdir -p /run/sshd
  /usr/sbin/sshd -f "$W/ssh/sshd_config" -E "$W/logs/sshd.log"
fi

# ---- stand-ins --------------------------------------------------------------------------------
up 18001 || WISEDISK_DAV_ROOT="$W/dav" WISEDISK_ACCESS_LOG="$W/apache/dav-access.log" QUOTA_DAV_ROOT="$W/dav" \
  bg stubs python3 "$HERE/run.py"

# ---- wait for every port, then set up the databases ---------------------------------------------
for port in 3306 2181 9090 3025 3143 18025 9100 8111 2222 18001 18002 18003 18004 18005 18006 18007 18008 3000; do
  for _ in $(seq 240); do up $port && break; sleep 0.5; done
  up $port || { echo "port $port does not answer; logs in $W/logs" >&2; tail -n 20 "$W"/logs/*.log >&2; exit 1; }
done
mariadb --no-defaults --socket="$W/mysql-run/mysqld.sock" -uroot <<'EOF'
CREATE DATABASE IF NOT EXISTS norvalio DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS dataClassified DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'norvalio'@'localhost' IDENTIFIED BY 'norvalio';
CREATE USER IF NOT EXISTS 'norvalio'@'127.0.0.1' IDENTIFIED BY 'norvalio';
GRANT ALL ON `norvalio%`.* TO 'norvalio'@'localhost', 'norvalio'@'127.0.0.1';
GRANT ALL ON dataClassified.* TO 'norvalio'@'localhost', 'norvalio'@'127.0.0.1';
EOF
echo "outside servers up on 127.0.0.1 (work dir $W)"
