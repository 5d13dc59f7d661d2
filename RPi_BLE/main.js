// BLE helper of the authentication terminal, started by BLE_server as `sudo node RPi_BLE/main.js`.
// Standard output: the first line is the adapter state; after it, one line per packet a phone
// wrote, in hex (its last byte is the packet type). Nothing else may be written there.
// The phone reads the mode from the file AuthType and the challenge from the file rnd.
const fs = require('fs');
const bleno = require('@abandonware/bleno');

const SERVICE_UUID = 'a0e1f06f6b6161040000000000000000';
const MODE_UUID = 'a0e1f06f6b6161040000000000000001';
const CHALLENGE_UUID = 'a0e1f06f6b6161040000000000000002';
const PACKET_UUID = 'a0e1f06f6b6161040000000000000003';

function fileCharacteristic(uuid, file) {
  return new bleno.Characteristic({
    uuid,
    properties: ['read'],
    onReadRequest(offset, callback) {
      let data = Buffer.alloc(0);
      try { data = fs.readFileSync(file); } catch (e) { /* not written yet */ }
      callback(bleno.Characteristic.RESULT_SUCCESS, data.slice(offset));
    },
  });
}

const packet = new bleno.Characteristic({
  uuid: PACKET_UUID,
  properties: ['write'],
  onWriteRequest(data, offset, withoutResponse, callback) {
    console.log(data.toString('hex'));
    callback(bleno.Characteristic.RESULT_SUCCESS);
  },
});

let stateReported = false;
bleno.on('stateChange', (state) => {
  if (!stateReported) console.log(state);
  stateReported = true;
  if (state === 'poweredOn') bleno.startAdvertising('RPi_auth', [SERVICE_UUID]);
  else bleno.stopAdvertising();
});

bleno.on('advertisingStart', (error) => {
  if (error) return;
  bleno.setServices([new bleno.PrimaryService({
    uuid: SERVICE_UUID,
    characteristics: [fileCharacteristic(MODE_UUID, 'AuthType'), fileCharacteristic(CHALLENGE_UUID, 'rnd'), packet],
  })]);
});
