// Stand-in for the app's update server (https://updates.example): serves the files of one folder
// over HTTPS, GET /<name>, 404 for anything else; a FIFO is streamed without a length. Prints
// {"port":...} once listening. Usage: node stubs/update-server.js <folder> <cert.pem> <key.pem> [port]
'use strict';
const https=require('node:https'),fs=require('node:fs'),path=require('node:path');
const [dir,cert,key,port=443]=process.argv.slice(2);
const server=https.createServer({cert:fs.readFileSync(cert),key:fs.readFileSync(key)},(req,res)=>{
 const file=path.join(dir,path.basename(req.url.split('?')[0]));
 fs.stat(file,(err,st)=>{
  if(err||!(st.isFile()||st.isFIFO())){res.writeHead(404).end('not found');return;}
  res.writeHead(200,st.isFile()?{'content-length':st.size}:{});
  fs.createReadStream(file).pipe(res);
 });
});
server.listen(Number(port),'127.0.0.1',()=>console.log(JSON.stringify({port:server.address().port})));
