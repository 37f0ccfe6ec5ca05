// Browser side of the Java class WebTool: the command field sends its command on Enter or "Run".
(function() {
	let input = document.getElementById('command');
	function run() {
		setCommand(input.value);
	}
	document.getElementById('run').addEventListener('click', run);
	input.addEventListener('keydown', function(ev) {
		if (ev.key === 'Enter') run();
	});
})();
