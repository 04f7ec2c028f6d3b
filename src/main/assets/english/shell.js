// The offline English shell: lists the cached days, shows a day's lesson and talks to the app
// through TraceEnglishNative (replies carry the request's id, a status and a body).
const native = window.TraceEnglishNative;
const waiting = {};
const $ = (id) => document.getElementById(id);
const progress = JSON.parse(localStorage.getItem('traceEnglish') || '{"sessions":[]}');
let info = {revision: '', days: []};

if (native) native.onmessage = (event) => {
  const reply = JSON.parse(event.data);
  const done = waiting[reply.id];
  delete waiting[reply.id];
  if (done) done(reply);
};

function send(message) {
  return new Promise((resolve) => {
    if (!native) return resolve({status: 503, body: {error: '没有应用连接。'}});
    message.id = crypto.randomUUID();
    waiting[message.id] = resolve;
    native.postMessage(JSON.stringify(message));
  });
}

function show(reply) {
  $('status').textContent = reply.status < 300 ? '完成。' : reply.body.error || '失败：' + reply.status;
}

function pad(day) {
  return String(day).padStart(3, '0');
}

async function status() {
  const reply = await send({command: 'cacheStatus'});
  if (reply.status !== 200) return show(reply);
  info = reply.body;
  $('days').replaceChildren(...info.days.map((day) => {
    const link = document.createElement('a');
    link.href = '?day=' + day;
    link.textContent = 'Day ' + day + ' ';
    return link;
  }));
}

async function lesson(day, practice) {
  const base = 'courses/speaking-vocab/';
  const [course, vocab] = await Promise.all([
    fetch(base + 'day-course/day-' + pad(day) + '.json').then((r) => r.json()),
    fetch(base + 'vocabulary-month/days/day-' + pad(day) + '.json').then((r) => r.json()),
  ]);
  const title = document.createElement('h2');
  title.textContent = 'Day ' + day + (practice ? ' · ' + practice : '');
  const line = document.createElement('p');
  line.textContent = course.line;
  const words = document.createElement('p');
  words.textContent = vocab.words.join(' · ');
  const story = document.createElement('a');
  story.href = base + 'day-' + pad(day) + '/';
  story.textContent = '故事';
  $('lesson').replaceChildren(title, line, words, story);
  progress.sessions.push({day, practice: practice || 'vocab', at: Date.now()});
  localStorage.setItem('traceEnglish', JSON.stringify(progress));
}

window.__traceOfflineNavigate = (url) => {
  const target = new URL(url);
  send({command: 'online', path: target.pathname + target.search});
};

$('cache').onclick = async () => {
  const reply = await send({command: 'cache', start: Math.max(...info.days) + 1, revision: info.revision});
  show(reply);
  if (reply.status === 200) status();
};
$('sync').onclick = async () => {
  const boot = await send({command: 'sync', action: 'bootstrap'});
  if (boot.status >= 300) return show(boot);
  const username = boot.body.username;
  const course = await send({command: 'sync', action: 'course', username, payload: progress});
  if (course.status >= 300) return show(course);
  show(await send({command: 'sync', action: 'records', username, sessions: progress.sessions}));
};
$('export').onclick = async () =>
  show(await send({command: 'export', content: JSON.stringify({version: 1, progress})}));
$('online').onclick = () => send({command: 'online', path: '/'});
$('options').onclick = () => send({command: 'options'});

const query = new URLSearchParams(location.search);
status();
if (query.get('day')) {
  lesson(Number(query.get('day')), query.get('practice'))
    .catch(() => { $('status').textContent = '这一天的课程还没有缓存。'; });
}
