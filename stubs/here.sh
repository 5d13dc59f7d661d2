#!/usr/bin/env bash
# STAND-IN hosts for a machine without the Pi's radios (not part of the terminal):
#   install  Debian's sudo, procps, pcscd and vsmartcard-vpcd (the virtual NFC reader), starts pcscd,
#            and links the bleno stand-in (stubs/bleno) as RPi_BLE's @abandonware/bleno
#   start    BlueCove's emulator (EmuServer) as the Bluetooth radio, then the program on it
#   phone    the phone stand-in: phone bt|ble|nfc USER PASSWORD SALT_HEX
set -e
cd "$(dirname "$0")/.."
EMU="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"
# pcscd, until vpcd listens for the card (port 0x8C7B)
pcscd_up() {
	pgrep -x pcscd >/dev/null || pcscd
	until grep -q ':8C7B 00000000:0000 0A' /proc/net/tcp; do sleep 0.2; done
}
case "$1" in
install)
	if ! dpkg -s sudo procps pcscd vsmartcard-vpcd >/dev/null 2>&1; then
		apt-get update -qq
		DEBIAN_FRONTEND=noninteractive apt-get install -y -qq sudo procps pcscd vsmartcard-vpcd >/dev/null
	fi
	pcscd_up
	mkdir -p RPi_BLE/node_modules/@abandonware
	ln -sfn ../../../stubs/bleno RPi_BLE/node_modules/@abandonware/bleno
	;;
start)
	pcscd_up
	java -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties -cp 'target/lib/*' com.intel.bluetooth.emu.EmuServer >/dev/null 2>&1 &
	trap "kill $! 2>/dev/null" EXIT
	until (: </dev/tcp/localhost/8090) 2>/dev/null; do sleep 0.2; done
	java $EMU -jar target/rpi_auth.jar
	;;
phone)
	shift
	exec java $EMU -cp 'target/lib/*' stubs/Phone.java "$@"
	;;
*)
	echo "usage: bash stubs/here.sh install|start|phone" >&2
	exit 2
	;;
esac
