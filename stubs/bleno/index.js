// STAND-IN for @abandonware/bleno on a machine with no BLE adapter (not the real package): the
// adapter is a TCP server on localhost port 45536, and a central is a client that sends lines
// "read UUID" (answered "RESULT HEX") or "write UUID HEX" (answered "RESULT"); RESULT 0 is success.
// State: poweredOn once the port listens, unsupported when it cannot. Nothing goes to stdout.
const net = require('net');
const readline = require('readline');
const { EventEmitter } = require('events');

const PORT = 45536;
const ATTRIBUTE_NOT_FOUND = 0x0a;

class Characteristic {
  constructor(options) { Object.assign(this, options); }
}
Characteristic.RESULT_SUCCESS = 0x00;

class PrimaryService {
  constructor(options) { Object.assign(this, options); }
}

class Bleno extends EventEmitter {
  constructor() {
    super();
    this.Characteristic = Characteristic;
    this.PrimaryService = PrimaryService;
    this.characteristics = new Map();
    this.server = net.createServer((socket) => this.serve(socket));
    this.server.on('error', () => this.emit('stateChange', 'unsupported'));
    this.server.listen(PORT, 'localhost', () => this.emit('stateChange', 'poweredOn'));
  }

  startAdvertising() { process.nextTick(() => this.emit('advertisingStart', null)); }

  stopAdvertising() {}

  setServices(services) {
    this.characteristics.clear();
    for (const service of services) {
      for (const c of service.characteristics) this.characteristics.set(c.uuid, c);
    }
  }

  serve(socket) {
    socket.on('error', () => {});
    readline.createInterface({ input: socket }).on('line', (line) => {
      const [op, uuid, hex] = line.split(' ');
      const c = this.characteristics.get(uuid);
      if (op === 'read' && c && c.onReadRequest) {
        c.onReadRequest(0, (result, data) => socket.write(`${result} ${Buffer.from(data || []).toString('hex')}\n`));
      } else if (op === 'write' && c && c.onWriteRequest) {
        c.onWriteRequest(Buffer.from(hex || '', 'hex'), 0, false, (result) => socket.write(`${result}\n`));
      } else {
        socket.write(`${ATTRIBUTE_NOT_FOUND}\n`);
      }
    });
  }
}

module.exports = new Bleno();
