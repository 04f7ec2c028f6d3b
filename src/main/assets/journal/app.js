// The local journal: one entry per day, kept in this origin's localStorage, so the site on the
// same origin can take the entries up.
'use strict';
const KEY = 'traceJournal';
const form = document.getElementById('form');
const text = document.getElementById('text');
const list = document.getElementById('list');

function load() {
  try {
    return JSON.parse(localStorage.getItem(KEY)) || [];
  } catch (error) {
    return [];
  }
}

function store(entries) {
  localStorage.setItem(KEY, JSON.stringify(entries));
}

function today() {
  const now = new Date();
  const pad = (n) => String(n).padStart(2, '0');
  return now.getFullYear() + '-' + pad(now.getMonth() + 1) + '-' + pad(now.getDate());
}

function render() {
  list.replaceChildren(
    ...load()
      .sort((a, b) => b.date.localeCompare(a.date))
      .map((entry) => {
        const item = document.createElement('li');
        const date = document.createElement('h2');
        const body = document.createElement('p');
        const remove = document.createElement('button');
        date.textContent = entry.date;
        body.textContent = entry.text;
        remove.type = 'button';
        remove.textContent = '删除';
        remove.addEventListener('click', () => {
          store(load().filter((other) => other.date !== entry.date));
          render();
        });
        item.append(date, body, remove);
        return item;
      })
  );
}

// Saving writes today's entry, replacing the one saved earlier today; an empty entry is not saved.
form.addEventListener('submit', (event) => {
  event.preventDefault();
  const date = today();
  const value = text.value.trim();
  if (!value) return;
  store(load().filter((entry) => entry.date !== date).concat({ date, text: value }));
  render();
});

document.getElementById('day').textContent = today();
text.value = (load().find((entry) => entry.date === today()) || { text: '' }).text;
render();
