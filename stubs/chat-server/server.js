// Stand-in for the chat server that SocketRepository talks to (the real one can't be had here):
// socket.io over TLS on path /service-socket.io, bound to 127.0.0.1.
//   subscribe {"event_id": X}                   makes the socket a subscriber of X
//   message   {"event_id": X, "event_data": D}  sends D as event X to every subscriber of X
//   register  {...}                             prints the payload
// Each connection and disconnect prints a line too.
// Usage: node server.js PORT PFX_FILE PFX_PASSWORD   (PORT 0 takes any free port)
const fs = require('fs');
const https = require('https');
const { Server } = require('socket.io');

const [port = '0', pfx, passphrase] = process.argv.slice(2);
const server = https.createServer({ pfx: fs.readFileSync(pfx), passphrase });
const io = new Server(server, { path: '/service-socket.io', transports: ['websocket'], allowEIO3: true });

io.on('connection', (socket) => {
  console.log('connection');
  socket.on('disconnect', () => console.log('disconnect'));
  socket.on('subscribe', ({ event_id }) => {
    console.log(`subscribe ${event_id}`);
    socket.join(event_id);
  });
  socket.on('message', ({ event_id, event_data }) => io.to(event_id).emit(event_id, event_data));
  socket.on('register', (payload) => console.log(`register ${JSON.stringify(payload)}`));
});

server.listen(Number(port), '127.0.0.1', () => console.log(`listening on ${server.address().port}`));
