// The page side of the applet's polling API, run in the page by unnamed.JsPoller (which then sets
// the version). The page queues calls with ChatApplet.call(methodName, parameters...); the applet
// takes them one by one with poll(), as {methodName, parameters}, null when none waits.
(function () {
	var queue = window.ChatApplet && window.ChatApplet.queue || [];
	window.ChatApplet = {
		version: '',
		queue: queue,
		call: function (methodName) {
			queue.push({ methodName: methodName, parameters: Array.prototype.slice.call(arguments, 1) });
		},
		log: function (text) {
			if (window.console) window.console.log(text);
		},
		poll: function () {
			return queue.length > 0 ? queue.shift() : null;
		}
	};
})();
