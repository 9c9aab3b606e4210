#!/usr/bin/env bash
# Starts an OpenSSH server for the SSH tests on 127.0.0.1 at port $2, with its own host key and
# configuration in folder $1, a test user with a password, and the test RSA key authorized.
# Needs root (it adds the user) and Debian's openssh-server.
set -euo pipefail
dir=$1; port=$2; user=$3; password=$4; key=$5
mkdir -p "$dir" /run/sshd
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/sh "$user"
echo "$user:$password" | chpasswd
[ -f "$dir/host_rsa" ] || ssh-keygen -q -t rsa -b 2048 -N "" -f "$dir/host_rsa"
install -m 600 "$key" "$dir/client_key"   # ssh-keygen reads only a private key kept private
ssh-keygen -y -f "$dir/client_key" > "$dir/authorized_keys"
cat > "$dir/sshd_config" <<CONF
Port $port
ListenAddress 127.0.0.1
HostKey $dir/host_rsa
PidFile $dir/sshd.pid
AuthorizedKeysFile $dir/authorized_keys
StrictModes no
UsePAM no
PasswordAuthentication yes
PubkeyAuthentication yes
AllowTcpForwarding yes
HostKeyAlgorithms +ssh-rsa
PubkeyAcceptedAlgorithms +ssh-rsa
KexAlgorithms +diffie-hellman-group14-sha1
CONF
/usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
