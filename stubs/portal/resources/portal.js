// Stand-in for the school portal (test only): the pages, postbacks and state that the app reads and
// drives, no more. ShadowPortalWebView serves it; `data` comes from portal-data.json, or from the
// file that -Dportal.data names. request(url, cookie, post) answers a load with a page's window:
// its url (the page actually served), document, __doPostBack, and for the engine `submit` (a full
// postback to send), `later` (work for the main looper's next turn) and `setCookie`.
var G = this;
var PORTAL = "https://noor.moe.gov.sa/Noor/";
var HOME = PORTAL + "EduWavek12Portal/HomePage.aspx";
var SWITCH = "تحويل المستخدم\\";
var LEVELS = ["ctl00_PlaceHolderMain_oDistributionUC_ddlClass", "ctl00_PlaceHolderMain_oDistributionUC_ddlSpecialty",
	"ctl00_PlaceHolderMain_oDistributionUC_ddlSection", "ctl00_PlaceHolderMain_ddlCourse", "ctl00_PlaceHolderMain_ddlPeriod",
	"ctl00_PlaceHolderMain_ddlSkillTypeDesc", "ctl00_PlaceHolderMain_ddlSkills"];
var FLAGS = ["1,0", "3,0", "4,0", "0,0", "2,0", ",0"];
var sessions = {}, sessionCount = 0;
// What was saved: skill value -> {student: pass flag}.
var saved = {};

function element(id, props) {
	var e = {id: id, className: "", innerHTML: "", value: "", style: {display: ""}, onclick: null};
	e.click = function () { if (e.onclick) e.onclick(); };
	for (var k in props) e[k] = props[k];
	return e;
}

function dropdown(id, options) {
	var e = element(id, {options: options, selectedIndex: 0});
	delete e.value;
	Object.defineProperty(e, "length", {get: function () { return e.options.length; }});
	Object.defineProperty(e, "value", {
		get: function () { return e.selectedIndex < 0 ? "" : e.options[e.selectedIndex].value; },
		set: function (v) {
			e.selectedIndex = -1;
			for (var i = 0; i < e.options.length; i++) if (e.options[i].value === String(v)) { e.selectedIndex = i; break; }
		}
	});
	return e;
}

function newPage(url, title, els, postBack) {
	var win = Object.create(G);
	win.url = url;
	win.later = [];
	win.els = els;
	win.document = {
		title: title,
		getElementById: function (id) {
			for (var i = 0; i < win.els.length; i++) if (win.els[i].id === id) return win.els[i];
			return null;
		},
		getElementsByClassName: function (names) {
			var want = names.split(" ");
			return win.els.filter(function (e) {
				return want.every(function (n) { return e.className.split(" ").indexOf(n) >= 0; });
			});
		}
	};
	win.__doPostBack = function (target, arg) { (postBack || submitter)(win, target, arg); };
	return win;
}

function submitter(win, target, arg, fields) {
	win.submit = {target: target, arg: arg, fields: fields || {}};
}

// An UpdatePanel postback: Loading shows until the main looper's next turn, when the work is done.
function partial(win, work) {
	var loading = win.document.getElementById("Loading");
	loading.style.display = "block";
	win.later.push(function () { work(); loading.style.display = "none"; });
}

function request(url, cookie, post) {
	if (url.indexOf(PORTAL) != 0) return newPage(url, url, []);
	var sid = (/ASP\.NET_SessionId=(\w+)/.exec(cookie || "") || [])[1];
	var who = sessions[sid];
	if (/login\.aspx/i.test(url) || !who) return login(post);
	if (post && post.target == "MenuItemRedirect") return request(PORTAL + post.arg, cookie, null);
	if (post && post.target == "ctl00$MenuUserExtraProfiles" && post.arg.indexOf(SWITCH) == 0) {
		var id = post.arg.substring(SWITCH.length);
		if (profile(id)) sessions[sid] = id;
	}
	if (/HomePage\.aspx/i.test(url)) return home(sessions[sid]);
	if (/TeacherMarksMenu\.aspx/i.test(url)) {
		return post && post.target == "ctl00$PlaceHolderMain$lbtnInsertCourseSkill" ? form(url) : newPage(url, "الدرجات", []);
	}
	return newPage(url, url, []);
}

function profile(id) {
	return data.profiles.filter(function (p) { return p.id === id; })[0];
}

function login(post) {
	var f = post ? post.fields : {};
	if (f.user === data.user && f.password === data.password) {
		var sid = "s" + (++sessionCount);
		sessions[sid] = data.profiles[0].id;
		var win = home(sessions[sid]);
		win.setCookie = "ASP.NET_SessionId=" + sid + "; path=/";
		return win;
	}
	var user = element("txtUserName"), password = element("txtPassword");
	var els = [user, password, element("btnLogin"), element("lblError", {innerHTML: post ? "خطأ في اسم المستخدم أو كلمة المرور" : ""})];
	var win = newPage(PORTAL + "Login.aspx", "تسجيل الدخول", els);
	els[2].onclick = function () { submitter(win, "btnLogin", "", {user: user.value, password: password.value}); };
	return win;
}

function home(id) {
	var me = profile(id);
	var els = [element("ctl00_oHeader_tdLoggedNewUserName", {innerHTML: "<span class=\"user\">" + me.name + "</span>"}),
		element("ctl00_lblUserInfo", {innerHTML: me.school})];
	data.profiles.forEach(function (p) {
		if (p.id === id) return;
		els.push(element("", {className: "ctl00_MenuUserExtraProfiles_1 ExtraMenuStyle ctl00_MenuUserExtraProfiles_5",
			innerHTML: p.name, href: "javascript:__doPostBack('ctl00$MenuUserExtraProfiles','" + SWITCH + "\\" + p.id + "')"}));
	});
	return newPage(HOME, "الصفحة الرئيسية", els);
}

// The insert-skill form: the cascade of dropdowns, the students' grid and the save.
function form(url) {
	var placeholder = {text: "اختر", value: ""};
	var dds = LEVELS.map(function (id) { return dropdown(id, [placeholder]); });
	var flag = dropdown("ctl00_PlaceHolderMain_gvStudents_ctl01_ddlCurentPassFlag",
		FLAGS.map(function (v) { return {text: v, value: v}; }));
	var result = element("ctl00_PlaceHolderMain_lblOperationResult");
	var search = element("ctl00_PlaceHolderMain_ibtnSearch"), save = element("ctl00_PlaceHolderMain_ibtnSave");
	var yes = element("ctl00_ibtnYes");
	var els = dds.concat([element("Loading", {style: {display: "none"}}), result, search, save, yes]);
	var win = newPage(url, "إدخال المهارات", els, function (w, target, arg) {
		if (target == "ctl00$PlaceHolderMain$lbtnInsertCourseSkill") return submitter(w, target, arg);
		partial(win, refill);
	});
	var posted = [], rows = null, confirming = false;

	function fill(level) {
		var nodes = [{items: data.classes}];
		for (var i = 0; i < level && nodes.length; i++) {
			// With no skill type chosen, the skills list holds the skills of every type.
			nodes = dds[i].selectedIndex > 0 ? [nodes[0].items[dds[i].selectedIndex - 1]] : i == 5 ? nodes[0].items : [];
		}
		var items = [].concat.apply([], nodes.map(function (n) { return n.items; }));
		dds[level].options = [placeholder].concat(items.map(function (o) { return {text: o.text, value: o.value}; }));
		dds[level].selectedIndex = 0;
	}
	function showGrid(skill) {
		rows = null;
		confirming = false;
		win.els = win.els.filter(function (e) { return e !== flag; });
		if (skill) {
			rows = {};
			data.students.forEach(function (s) { rows[s] = (saved[skill] || {})[s] || ""; });
			win.els.push(flag);
		}
	}
	// Fills the dropdowns below the first one whose value changed since the last postback.
	function refill() {
		for (var k = 0; k < LEVELS.length && dds[k].value === posted[k]; k++);
		if (k < LEVELS.length) {
			for (var j = k + 1; j < LEVELS.length; j++) fill(j);
			showGrid(null);
			result.innerHTML = "";
		}
		posted = dds.map(function (d) { return d.value; });
	}

	fill(0);
	refill();
	win.CurentPassFlagDDL = function () {
		for (var s in rows) rows[s] = flag.value;
	};
	search.onclick = function () {
		partial(win, function () { showGrid(dds[6].value); result.innerHTML = ""; });
	};
	save.onclick = function () { confirming = rows != null; };
	yes.onclick = function () {
		if (!confirming) return;
		confirming = false;
		var skill = dds[6].value, flags = JSON.parse(JSON.stringify(rows));
		partial(win, function () { saved[skill] = flags; result.innerHTML = "تم الحفظ بنجاح"; });
	};
	return win;
}
