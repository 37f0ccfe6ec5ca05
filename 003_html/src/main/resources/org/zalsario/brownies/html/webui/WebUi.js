// Browser side of the Java class WebUi: WS_PORT is set before this script.
let webSocket = new WebSocket('ws://localhost:' + WS_PORT);

webSocket.onmessage = function(event) {
	let msg = JSON.parse(event.data);
	switch (msg.type) {
	case 'addCss': addCss(msg); break;
	case 'addHtml': addHtml(msg); break;
	case 'executeJs': new Function(msg.src)(); break;
	case 'showCommand': showCommand(msg.command); break;
	default: console.error('Unknown message type: ' + msg.type);
	}
};

webSocket.onclose = function() {
	console.log('WebSocket closed');
};

// addCss: a file (URI) or a text
function addCss(msg) {
	let elem;
	if (msg.file) {
		elem = document.createElement('link');
		elem.rel = 'stylesheet';
		elem.href = msg.file;
	} else {
		elem = document.createElement('style');
		elem.textContent = msg.text;
	}
	document.head.appendChild(elem);
}

// addHtml: put HTML into the element selected by target, mode is append, prepend, html or text
function addHtml(msg) {
	let target = document.querySelector(msg.target);
	switch (msg.mode) {
	case 'append': target.insertAdjacentHTML('beforeend', msg.html); break;
	case 'prepend': target.insertAdjacentHTML('afterbegin', msg.html); break;
	case 'html': target.innerHTML = msg.html; break;
	case 'text': target.textContent = msg.html; break;
	}
}

// showCommand: show the command in the input field with id "command"
function showCommand(command) {
	document.getElementById('command').value = command;
}

// setCommand: send a command to the server
function setCommand(command) {
	webSocket.send(JSON.stringify({ type: 'setCommand', command: command }));
}
